package com.privavik.pulse.common.delivery.model.metrics;

/**
 * The width of one time slot in a metrics series.
 */
public enum CorrelationResolution {
	DAY, WEEK, MONTH
}
