package com.privavik.pulse.common.delivery.model.thirdparty;

import java.util.List;
import java.util.SortedSet;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * All installable units of a pack or library version, and per exposed software the units it is
 * made of.
 */
@XmlRootElement(name = "installable-units")
public class InstallableUnitIDs {

	private SortedSet<InstallableUnitID> ius;
	private List<InstallableUnitSoftware> software;

	@XmlElement(name = "iu")
	public SortedSet<InstallableUnitID> getIUs() {
		return ius;
	}

	public void setIUs(SortedSet<InstallableUnitID> ius) {
		this.ius = ius;
	}

	@XmlElement(name = "software")
	public List<InstallableUnitSoftware> getSoftware() {
		return software;
	}

	public void setSoftware(List<InstallableUnitSoftware> software) {
		this.software = software;
	}

	/**
	 * @return the units of that software, or null when none are recorded
	 */
	public InstallableUnitSoftware getSoftware(String softwareId) {
		if (software != null) {
			for (InstallableUnitSoftware s : software) {
				if (softwareId != null && softwareId.equals(s.getSoftwareId()))
					return s;
			}
		}
		return null;
	}
}
