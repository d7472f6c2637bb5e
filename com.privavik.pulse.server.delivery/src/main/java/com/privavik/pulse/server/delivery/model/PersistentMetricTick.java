/*
 * Persists one metric tick: a count of a metric type and scope for a machine at a time and
 * resolution. The long id comes from the METRIC_TICK_VAL row of ID_GEN, and each column is not
 * null.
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

@Entity(name = "METRIC_TICK")
public class PersistentMetricTick implements Serializable {

	private static final long serialVersionUID = -316848767593303038L;

	@Id
	@Column(name = "ID")
	@GeneratedValue(generator = "METRIC_TICK")
	@TableGenerator(name = "METRIC_TICK", table = "ID_GEN", pkColumnName = "ID_NAME", valueColumnName = "ID_VAL", pkColumnValue = "METRIC_TICK_VAL")
	private long id;

	/**
	 * Plain int id, so JPA neither loads nor checks the referenced machine.
	 */
	@Column(name = "MACHINE_ID", nullable = false)
	private int machine;

	@Column(name = "TICKED_AT", nullable = false)
	@Index
	private long when;

	/**
	 * All three enums here are stored by ordinal, so inserting or reordering constants in
	 * PersistentMetricType, PersistentMetricTypeScope or PersistentMetricTickResolution changes
	 * what existing rows mean.
	 */
	@Column(name = "TYPE", nullable = false)
	@Enumerated(EnumType.ORDINAL)
	private PersistentMetricType type;

	@Column(name = "SCOPE", nullable = false)
	@Enumerated(EnumType.ORDINAL)
	private PersistentMetricTypeScope scope;

	@Column(name = "COUNT", nullable = false)
	private int count;

	@Column(name = "RESOLUTION", nullable = false)
	@Enumerated(EnumType.ORDINAL)
	private PersistentMetricTickResolution resolution;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public int getMachine() {
		return machine;
	}

	public void setMachine(int machine) {
		this.machine = machine;
	}

	public long getWhen() {
		return when;
	}

	public void setWhen(long when) {
		this.when = when;
	}

	public PersistentMetricType getType() {
		return type;
	}

	public void setType(PersistentMetricType type) {
		this.type = type;
	}

	public PersistentMetricTypeScope getScope() {
		return scope;
	}

	public void setScope(PersistentMetricTypeScope scope) {
		this.scope = scope;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	/**
	 * Adds i in int arithmetic with no bounds check: a negative i lowers the count, and
	 * 2,147,483,647 plus 1 wraps to -2,147,483,648.
	 */
	public void incrementCount(int i) {
		this.count += i;
	}

	public PersistentMetricTickResolution getResolution() {
		return resolution;
	}

	public void setResolution(PersistentMetricTickResolution resolution) {
		this.resolution = resolution;
	}

}
