/*
 * JAXB-bound reply listing which of the queried third-party library versions already exist.
 */
package com.privavik.pulse.common.delivery.ws.library.export;

import com.privavik.pulse.common.delivery.model.thirdparty.ThirdPartyLibraryVersion;
import com.privavik.pulse.common.delivery.ws.AbstractDeliveryWebServiceResponse;

import java.util.Set;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "check-library-existence-response")
public class CheckThirdPartyLibraryExistenceResponse extends AbstractDeliveryWebServiceResponse {

	/**
	 * Kept as a set, so each version appears at most once as the set's equals defines it.
	 */
	private Set<ThirdPartyLibraryVersion> existentVersions;

	/**
	 * Each version is written as an "existent-library-version" element inside one
	 * "existent-versions" wrapper; a null set writes no wrapper.
	 */
	@XmlElementWrapper(name = "existent-versions")
	@XmlElement(name = "existent-library-version")
	public Set<ThirdPartyLibraryVersion> getExistentVersions() {
		return existentVersions;
	}

	public void setExistentVersions(Set<ThirdPartyLibraryVersion> existentVersions) {
		this.existentVersions = existentVersions;
	}
}
