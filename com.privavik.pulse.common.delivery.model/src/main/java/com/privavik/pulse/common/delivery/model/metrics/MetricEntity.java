package com.privavik.pulse.common.delivery.model.metrics;

/**
 * Names the entity whose metrics are asked for: its type and id.
 */
public class MetricEntity {

	private final GlobalMetricsEntityType type;
	private final String id;

	public MetricEntity(GlobalMetricsEntityType type, String id) {
		this.type = type;
		this.id = id;
	}

	public GlobalMetricsEntityType getType() {
		return type;
	}

	public String getId() {
		return id;
	}
}
