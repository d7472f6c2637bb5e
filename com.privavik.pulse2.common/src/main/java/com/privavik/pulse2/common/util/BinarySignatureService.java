/*
 * Computes MD5 digests of byte arrays, files and streams and renders them as lowercase hex, two
 * characters per byte.
 */
package com.privavik.pulse2.common.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 signatures of files and bytes, as lower-case hex.
 */
public class BinarySignatureService {

	private static MessageDigest md5() {
		try {
			return MessageDigest.getInstance("MD5"); //$NON-NLS-1$
		} catch (NoSuchAlgorithmException e) {
			// MD5 must be present on every Java platform, so this is not expected to happen.
			throw new IllegalStateException(e);
		}
	}

	public static String convertToHex(byte[] data) {
		StringBuilder sb = new StringBuilder(data.length * 2);
		for (byte b : data)
			sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
		return sb.toString();
	}

	public static String calculateHexedMD5(byte[] data) {
		return convertToHex(md5().digest(data));
	}

	public static String calculateHexedMD5(File file) throws IOException {
		try (InputStream in = new FileInputStream(file)) {
			return calculateHexedMD5(in);
		}
	}

	public static String calculateHexedMD5(InputStream in) throws IOException {
		MessageDigest digest = md5();
		// Reads to the end of the stream without closing it; the caller owns the stream.
		byte[] buffer = new byte[StreamServices.BUFFER_SIZE];
		int read;
		while ((read = in.read(buffer)) != -1)
			digest.update(buffer, 0, read);
		return convertToHex(digest.digest());
	}

	public static String calculateBinarySignature(File file) throws IOException {
		// A file's binary signature is simply its MD5 in hex.
		return calculateHexedMD5(file);
	}
}
