package com.privavik.pulse2.client.common.internal.download;

/**
 * The workers downloading for one install. A worker counts as stalled when its rate falls below
 * the group's threshold multiplied by this factor.
 */
public class PulseWorkersGroup {

	private final double thresholdMultiplier;

	public PulseWorkersGroup(double thresholdMultiplier) {
		this.thresholdMultiplier = thresholdMultiplier;
	}

	public double getThresholdMultiplier() {
		return thresholdMultiplier;
	}
}
