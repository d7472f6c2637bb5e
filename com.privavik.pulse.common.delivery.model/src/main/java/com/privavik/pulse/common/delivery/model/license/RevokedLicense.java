/*
 * Ties one licence group name to the list of its revoked machines, each written as a machine child
 * element. It can also report whether that list holds any entry.
 */
package com.privavik.pulse.common.delivery.model.license;

import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The revoked machines of one licence group.
 */
@XmlType(name = "revoked-license")
public class RevokedLicense {

	private String licenseGroup;
	private List<RevokedLicenseMachine> revokedMachines;

	@XmlAttribute(name = "license-group")
	public String getLicenseGroup() {
		return licenseGroup;
	}

	public void setLicenseGroup(String licenseGroup) {
		this.licenseGroup = licenseGroup;
	}

	@XmlElement(name = "machine")
	public List<RevokedLicenseMachine> getRevokedMachines() {
		return revokedMachines;
	}

	public void setRevokedMachines(List<RevokedLicenseMachine> revokedMachines) {
		this.revokedMachines = revokedMachines;
	}

	/**
	 * Returns false for both a null list and an empty one, so callers need no separate null check
	 * before iterating.
	 */
	public boolean hasRevokedMachines() {
		return revokedMachines != null && !revokedMachines.isEmpty();
	}
}
