/*
 * Persists a metric subject in METRIC_ENT as a reference string plus a PersistentMetricEntityType,
 * with an int id from the METRIC_ENT_VAL row of ID_GEN.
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

/**
 * Unique index ME_REF_TYPE allows one row per reference and type pair, so a reference may appear
 * once under each type.
 */
@Entity(name = "METRIC_ENT")
@Index(name = "ME_REF_TYPE", columnNames = { "ENTITY_REF", "ENTITY_TYPE" }, unique = true)
public class PersistentMetricEntity implements Serializable {

	private static final long serialVersionUID = 5728368062319689256L;

	@Id
	@Column(name = "ID")
	@GeneratedValue(generator = "METRIC_ENT")
	@TableGenerator(name = "METRIC_ENT", table = "ID_GEN", pkColumnName = "ID_NAME", valueColumnName = "ID_VAL", pkColumnValue = "METRIC_ENT_VAL")
	private int id;

	@Column(name = "ENTITY_REF", length = 100, nullable = false)
	private String entity;

	// Stored by name in up to 50 characters, so renaming a PersistentMetricEntityType constant
	// breaks existing rows.
	@Column(name = "ENTITY_TYPE", length = 50, nullable = false)
	@Enumerated(EnumType.STRING)
	private PersistentMetricEntityType type;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getEntity() {
		return entity;
	}

	public void setEntity(String entity) {
		this.entity = entity;
	}

	public PersistentMetricEntityType getType() {
		return type;
	}

	public void setType(PersistentMetricEntityType type) {
		this.type = type;
	}

}
