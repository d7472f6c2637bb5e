/*
 * Both overloads pass their input straight to BinarySignatureService and return its hex MD5,
 * adding no buffering or error handling of their own.
 */
package com.privavik.pulse.client.common.fileutil;

import com.privavik.pulse2.common.util.BinarySignatureService;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * MD5 checksums, as lower-case hex.
 */
public class ChecksumUtil {

	public static String calculateChecksum(File file) throws IOException {
		return BinarySignatureService.calculateHexedMD5(file);
	}

	/**
	 * The stream is not closed here; the caller keeps ownership of it.
	 */
	public static String calculateChecksum(InputStream in) throws IOException {
		return BinarySignatureService.calculateHexedMD5(in);
	}
}
