package com.privavik.pulse.common.delivery.model.policy;

/**
 * How often installed packages look for updates.
 */
public enum UpdateFrequency {
	HOURLY, DAILY, WEEKLY
}
