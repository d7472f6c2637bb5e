/*
 * Points to exposed software of the same pack version by software id only, carried as a single
 * attribute.
 */
package com.privavik.pulse.common.delivery.model.pack;

import com.privavik.pulse.common.delivery.model.CompareUtil;
import com.privavik.pulse.common.delivery.model.ModelObject;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * A category entry pointing to exposed software of the same pack version, by software id.
 */
@XmlType(name = "exposed-software-reference")
public class ExposedSoftwareReference extends ModelObject implements Comparable<ExposedSoftwareReference> {

	private String softwareId;

	@XmlAttribute(name = "software-id")
	public String getSoftwareId() {
		return softwareId;
	}

	public void setSoftwareId(String softwareId) {
		this.softwareId = softwareId;
	}

	/**
	 * References are ordered by software id only, so a sorted set holds each id once. Whether the
	 * id names existing exposed software is not checked here.
	 */
	@Override
	public int compareTo(ExposedSoftwareReference o) {
		return CompareUtil.nullSafeCompare(softwareId, o.softwareId);
	}
}
