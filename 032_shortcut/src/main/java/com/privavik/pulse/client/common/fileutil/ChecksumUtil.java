package com.privavik.pulse.client.common.fileutil;

import com.privavik.pulse2.common.util.BinarySignatureService;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 checksums, as lower-case hex.
 */
public class ChecksumUtil {

	public static String calculateChecksum(File file) throws IOException {
		try (InputStream in = new FileInputStream(file)) {
			return calculateChecksum(in);
		}
	}

	public static String calculateChecksum(InputStream in) throws IOException {
		MessageDigest digest;
		try {
			digest = MessageDigest.getInstance("MD5"); //$NON-NLS-1$
		} catch (NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
		byte[] buffer = new byte[8192];
		int read;
		while ((read = in.read(buffer)) != -1)
			digest.update(buffer, 0, read);
		return BinarySignatureService.convertToHex(digest.digest());
	}
}
