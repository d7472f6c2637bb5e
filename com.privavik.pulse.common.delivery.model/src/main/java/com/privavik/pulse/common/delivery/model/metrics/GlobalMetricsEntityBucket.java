/*
 * Groups the metrics of all entities of one type under a type attribute, with the entities written
 * as repeated entity elements. GlobalMetrics finds a bucket by type and then asks it for one
 * entity by id.
 */
package com.privavik.pulse.common.delivery.model.metrics;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The metrics of all entities of one type.
 */
@XmlType(name = "metrics-bucket")
public class GlobalMetricsEntityBucket {

	private GlobalMetricsEntityType type;
	private List<GlobalMetricsEntity> metricEntities = new ArrayList<GlobalMetricsEntity>();

	@XmlAttribute
	public GlobalMetricsEntityType getType() {
		return type;
	}

	public void setType(GlobalMetricsEntityType type) {
		this.type = type;
	}

	@XmlElement(name = "entity")
	public List<GlobalMetricsEntity> getMetricEntities() {
		return metricEntities;
	}

	public void setMetricEntities(List<GlobalMetricsEntity> metricEntities) {
		this.metricEntities = metricEntities;
	}

	/**
	 * @return the entity with that id, or null
	 */
	public GlobalMetricsEntity getMetricEntity(String id) {
		// This is a linear scan in list order, and the first entity whose non-null id equals the
		// argument is returned. With duplicate ids, later entries are never found, and a null id
		// gives null.
		for (GlobalMetricsEntity entity : metricEntities) {
			if (entity.getId() != null && entity.getId().equals(id))
				return entity;
		}
		return null;
	}
}
