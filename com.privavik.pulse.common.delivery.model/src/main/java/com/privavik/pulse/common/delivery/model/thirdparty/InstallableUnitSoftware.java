package com.privavik.pulse.common.delivery.model.thirdparty;

import java.util.SortedSet;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The installable units that make up one exposed software of a pack or library version.
 */
@XmlType(name = "installable-unit-software")
public class InstallableUnitSoftware {

	private String softwareId;
	private SortedSet<InstallableUnitID> ius;

	@XmlAttribute(name = "software-id")
	public String getSoftwareId() {
		return softwareId;
	}

	public void setSoftwareId(String softwareId) {
		this.softwareId = softwareId;
	}

	@XmlElement(name = "iu")
	public SortedSet<InstallableUnitID> getIUs() {
		return ius;
	}

	public void setIUs(SortedSet<InstallableUnitID> ius) {
		this.ius = ius;
	}
}
