/*
 * Server-side correlation resolutions, each pairing a look-back span in milliseconds with its
 * client CorrelationResolution; from maps a client value back, returning null for null and
 * throwing for an unmatched one.
 */
package com.privavik.pulse.server.delivery.model;

import com.privavik.pulse.common.delivery.model.metrics.CorrelationResolution;

public enum PersistentCorrelationResolution {

	/**
	 * DAY is 86,400,000 ms, WEEK 604,800,000, and MONTH, fixed at 30 days, 2,592,000,000, beyond
	 * int range; the 24L operand keeps each product in long arithmetic.
	 */
	DAY(24L * 60 * 60 * 1000, CorrelationResolution.DAY), WEEK(
			7 * 24L * 60 * 60 * 1000, CorrelationResolution.WEEK), MONTH(
			30 * 24L * 60 * 60 * 1000, CorrelationResolution.MONTH);

	private long msBackInTime;
	private CorrelationResolution clientResolution;

	PersistentCorrelationResolution(long msBackInTime,
			CorrelationResolution clientResolution) {
		this.msBackInTime = msBackInTime;
		this.clientResolution = clientResolution;
	}

	public long getMsBackInTime() {
		return msBackInTime;
	}

	public CorrelationResolution getClientResolution() {
		return clientResolution;
	}

	public static PersistentCorrelationResolution from(
			CorrelationResolution cr) {
		if (cr == null) {
			return null;
		}

		for (PersistentCorrelationResolution pcr : values()) {
			if (pcr.getClientResolution() == cr) {
				return pcr;
			}
		}
		throw new IllegalStateException(
				"Unsupport CorrelationResolution found: " + cr);
	}

}
