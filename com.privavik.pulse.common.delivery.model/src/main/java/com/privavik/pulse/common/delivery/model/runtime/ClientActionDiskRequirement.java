/*
 * Holds one disk-space rule as a JAXB-mapped bean. The kind, minimum size and block setting travel
 * as XML attributes of one element, and ServerRuntime finds a rule by its kind.
 */
package com.privavik.pulse.common.delivery.model.runtime;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * The free disk space the server needs for an admin action; block means refuse the action below it.
 */
@XmlType(name = "client-action-disk-requirement")
public class ClientActionDiskRequirement {

	private ClientActionDiskRequirementKind kind;
	/**
	 * This is a primitive, so a rule without the minimum-size attribute keeps 0.
	 */
	private long minimumSize;
	private boolean block;

	@XmlAttribute(name = "kind")
	public ClientActionDiskRequirementKind getKind() {
		return kind;
	}

	public void setKind(ClientActionDiskRequirementKind kind) {
		this.kind = kind;
	}

	@XmlAttribute(name = "minimum-size")
	public long getMinimumSize() {
		return minimumSize;
	}

	public void setMinimumSize(long minimumSize) {
		this.minimumSize = minimumSize;
	}

	@XmlAttribute(name = "block")
	public boolean isBlock() {
		return block;
	}

	public void setBlock(boolean block) {
		this.block = block;
	}

	public ClientActionDiskRequirement() {
	}

	/**
	 * Sets only the kind; minimumSize stays 0 and block stays false until their setters run.
	 */
	public ClientActionDiskRequirement(ClientActionDiskRequirementKind kind) {
		this.kind = kind;
	}
}
