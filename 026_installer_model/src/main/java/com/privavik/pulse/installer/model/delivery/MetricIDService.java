package com.privavik.pulse.installer.model.delivery;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Turns installable unit ids into the ids that usage metrics are kept under.
 */
public final class MetricIDService {

	private MetricIDService() {
	}

	/**
	 * The id itself when it has at most maxLength characters, else the start of the hex MD5 of
	 * the id, maxLength characters long.
	 */
	public static String installableUnitIDToMetricID(String id, int maxLength) {
		if (id.length() <= maxLength) {
			return id;
		}
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(id.getBytes(StandardCharsets.UTF_8))) {
				hex.append(String.format("%02x", b));
			}
			return hex.substring(0, Math.min(maxLength, hex.length()));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
