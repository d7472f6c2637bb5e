/*
 * Binary reply for a library export, which also reports a set of mismatched versions.
 */
package com.privavik.pulse.common.delivery.ws.library.export;

import com.privavik.pulse.common.delivery.model.adapters.VersionXmlAdapter;
import com.privavik.pulse.common.delivery.ws.BinaryWebServiceResponse;

import java.util.Set;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.osgi.framework.Version;

@XmlRootElement(name = "export-library-response")
public class ExportThirdPartyLibraryResponse extends BinaryWebServiceResponse {

	/**
	 * Null unless set, and then left out of the XML.
	 */
	private Set<Version> mismatchedVersions;

	/**
	 * The adapter applies to each set member, so every Version becomes its own
	 * "version-xml-adapter" element inside the "versions" wrapper.
	 */
	@XmlElementWrapper(name = "versions")
	@XmlElement(name = "version-xml-adapter")
	@XmlJavaTypeAdapter(VersionXmlAdapter.class)
	public Set<Version> getMismatchedVersions() {
		return mismatchedVersions;
	}

	public void setMismatchedVersions(Set<Version> mismatchedVersions) {
		this.mismatchedVersions = mismatchedVersions;
	}
}
