/*
 * Persists one correlation count: how often a metric type occurred for a metric entity at a time
 * and resolution. The id comes from the METRIC_CORR_VAL row of the shared ID_GEN table, and each
 * column is declared not null. The entity link is a plain int id, not a mapped relation, so JPA
 * neither loads nor checks the referenced row.
 */
package com.privavik.pulse.server.delivery.model;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.TableGenerator;

import org.eclipse.persistence.annotations.Index;

@Entity(name = "METRIC_CORR")
public class PersistentCorrelationCount implements Serializable {

	private static final long serialVersionUID = 220747260225584705L;

	@Id
	@Column(name = "ID")
	@GeneratedValue(generator = "METRIC_CORR")
	@TableGenerator(name = "METRIC_CORR", table = "ID_GEN", pkColumnName = "ID_NAME", valueColumnName = "ID_VAL", pkColumnValue = "METRIC_CORR_VAL")
	private long id;

	/**
	 * Indexed as MC_CORRAT; as a primitive long it persists as 0 if never set.
	 */
	@Column(name = "CORR_AT", nullable = false)
	@Index(name="MC_CORRAT")
	private long when;

	/**
	 * Ordinal storage: inserting or reordering constants in PersistentCorrelationResolution or
	 * PersistentMetricType changes the meaning of existing rows.
	 */
	@Column(name = "RESOLUTION", nullable = false)
	@Enumerated(EnumType.ORDINAL)
	private PersistentCorrelationResolution resolution;

	@Column(name = "TYPE", nullable = false)
	@Enumerated(EnumType.ORDINAL)
	private PersistentMetricType type;

	/**
	 * Primitive int, so an unset count persists as 0.
	 */
	@Column(name = "COUNT", nullable = false)
	private int count;

	// link to other tables

	@Column(name = "ENTITY_ID", nullable = false)
	@Index(name="MC_ENTID")
	private int metricEntityID;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getWhen() {
		return when;
	}

	public void setWhen(long when) {
		this.when = when;
	}

	public PersistentCorrelationResolution getResolution() {
		return resolution;
	}

	public void setResolution(PersistentCorrelationResolution resolution) {
		this.resolution = resolution;
	}

	public PersistentMetricType getType() {
		return type;
	}

	public void setType(PersistentMetricType type) {
		this.type = type;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public int getMetricEntityID() {
		return metricEntityID;
	}

	public void setMetricEntityID(int metricEntityID) {
		this.metricEntityID = metricEntityID;
	}

}
