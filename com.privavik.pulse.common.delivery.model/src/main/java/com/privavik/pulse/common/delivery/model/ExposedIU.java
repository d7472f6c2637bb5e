/*
 * A JAXB-bound record of one installable unit with its title and description. Its identity rests
 * on the unit id alone, which compareTo, equals and hashCode all use, so title and description
 * never affect ordering or equality.
 */
package com.privavik.pulse.common.delivery.model;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * An installable unit that a library or pack offers to packages. Ordered and compared by
 * installable unit id, so a sorted set holds each unit once.
 */
@XmlType(name = "exposed-iu")
public class ExposedIU extends ModelObject implements Comparable<ExposedIU> {

	private String installableUnitId;
	private String title;
	private String description;

	@XmlAttribute(name = "iu")
	public String getInstallableUnitId() {
		return installableUnitId;
	}

	public void setInstallableUnitId(String installableUnitId) {
		this.installableUnitId = installableUnitId;
	}

	@XmlAttribute(name = "title")
	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	@XmlElement(name = "description")
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * No-argument constructor that JAXB uses when reading XML.
	 */
	public ExposedIU() {
	}

	public ExposedIU(String installableUnitId, String title) {
		this.installableUnitId = installableUnitId;
		this.title = title;
	}

	@Override
	public int compareTo(ExposedIU o) {
		return CompareUtil.nullSafeCompare(installableUnitId, o.installableUnitId);
	}

	@Override
	public boolean equals(Object obj) {
		// Two units with null ids are equal here, matching compareTo, which returns 0 for them.
		return obj instanceof ExposedIU && CompareUtil.equalsWithNull(installableUnitId, ((ExposedIU) obj).installableUnitId);
	}

	@Override
	public int hashCode() {
		// A null id hashes to 0, so units that are equal by a null id share a hash.
		return installableUnitId == null ? 0 : installableUnitId.hashCode();
	}
}
