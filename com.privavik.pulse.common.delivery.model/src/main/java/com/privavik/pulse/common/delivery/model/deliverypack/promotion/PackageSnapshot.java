/*
 * Holds a snapshot record as a nested JAXB type. Version, time, label and administrator are
 * attributes, and the description is a child element. There is no logic beyond storing and
 * returning each value.
 */
package com.privavik.pulse.common.delivery.model.deliverypack.promotion;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A named snapshot of a package version that admins can go back to; when is -1 while none was taken.
 */
@XmlType(name = "package-snapshot")
public class PackageSnapshot {

	private String version;
	/**
	 * This is a primitive long, so a new instance reads 0. The -1 meaning "no snapshot" holds only
	 * once a caller sets it explicitly through setWhen.
	 */
	private long when;
	private String label;
	private String administrator;
	private String description;

	@XmlAttribute(name = "version")
	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	@XmlAttribute(name = "when")
	public long getWhen() {
		return when;
	}

	public void setWhen(long when) {
		this.when = when;
	}

	@XmlAttribute(name = "label")
	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	@XmlAttribute(name = "administrator")
	public String getAdministrator() {
		return administrator;
	}

	public void setAdministrator(String administrator) {
		this.administrator = administrator;
	}

	@XmlElement(name = "description")
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
