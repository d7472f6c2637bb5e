/*
 * The root element holding the server's revocations, with one revoked-license child per list
 * entry. A helper reports whether at least one entry exists.
 */
package com.privavik.pulse.common.delivery.model.license;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The revocations of the server, one entry per licence group.
 */
@XmlRootElement(name = "revoked-licenses")
public class RevokedLicenses {

	private List<RevokedLicense> revokedLicenses;

	@XmlElement(name = "revoked-license")
	public List<RevokedLicense> getRevokedLicenses() {
		return revokedLicenses;
	}

	public void setRevokedLicenses(List<RevokedLicense> revokedLicenses) {
		this.revokedLicenses = revokedLicenses;
	}

	/**
	 * Returns false for both a null list and an empty list.
	 */
	public boolean hasRevokedLicenses() {
		return revokedLicenses != null && !revokedLicenses.isEmpty();
	}
}
