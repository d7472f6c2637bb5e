package com.privavik.pulse.installer.model.delivery;

import java.nio.charset.StandardCharsets;

import com.privavik.pulse2.common.util.BinarySignatureService;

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
		String hex = BinarySignatureService.calculateHexedMD5(id.getBytes(StandardCharsets.UTF_8));
		return hex.substring(0, Math.min(maxLength, hex.length()));
	}
}
