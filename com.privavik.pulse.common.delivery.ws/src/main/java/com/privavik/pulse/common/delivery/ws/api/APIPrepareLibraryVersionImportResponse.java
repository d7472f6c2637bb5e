/*
 * Carries the reply to a library-version import preparation. It holds a single
 * ThirdPartyLibraryVersion, which JAXB writes as a library-version element under the root, next to
 * whatever the shared delivery response base class serializes.
 */
package com.privavik.pulse.common.delivery.ws.api;

import com.privavik.pulse.common.delivery.model.thirdparty.ThirdPartyLibraryVersion;
import com.privavik.pulse.common.delivery.ws.AbstractDeliveryWebServiceResponse;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="promote-package-response")
public class APIPrepareLibraryVersionImportResponse extends AbstractDeliveryWebServiceResponse {

	/**
	 * Public code value kept for callers to compare against; nothing in this class reads it.
	 */
	public static final int CODE_ALREADY_EXISTS = 3123;
	
	private ThirdPartyLibraryVersion libraryVersion;

	@XmlElement(name="library-version")
	public ThirdPartyLibraryVersion getLibraryVersion() {
		return libraryVersion;
	}

	public void setLibraryVersion(ThirdPartyLibraryVersion libraryVersion) {
		this.libraryVersion = libraryVersion;
	}
}
