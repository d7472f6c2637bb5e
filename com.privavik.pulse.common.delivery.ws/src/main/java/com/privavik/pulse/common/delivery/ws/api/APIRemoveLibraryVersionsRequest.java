/*
 * Asks the WSBUILD service at api/library/version/remove to remove versions of one library named
 * by GUID or name, with the reply read as APIRemoveLibraryVersionsResponse. All three inputs
 * travel as attributes on the remove-versions root, and the OSGi Version passes through
 * VersionXmlAdapter to become attribute text.
 */
package com.privavik.pulse.common.delivery.ws.api;

import com.privavik.pulse.common.delivery.model.adapters.VersionXmlAdapter;
import com.privavik.pulse.common.delivery.model.runtime.WSType;
import com.privavik.pulse.common.delivery.ws.AuthenticatedWebServiceRequest;
import com.privavik.pulse.common.delivery.ws.WSPath;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.osgi.framework.Version;

@XmlRootElement(name="remove-versions")
public class APIRemoveLibraryVersionsRequest extends AuthenticatedWebServiceRequest<APIRemoveLibraryVersionsResponse> {

	private String guidOrName;
	/**
	 * Starts at -1 and, being an int, is always written, so a request that never calls the setter
	 * still sends -1.
	 */
	private int numberOfUnusedVersionsToKeep = -1;
	private Version version;

	public APIRemoveLibraryVersionsRequest() {
		super(APIRemoveLibraryVersionsResponse.class);
	}
	
	@Override
	public WSPath getWSRelativePath() {
		return new WSPath(WSType.WSBUILD, "api/library/version/remove");
	}

	@XmlAttribute(name="number-of-unused-versions-to-keep")
	public int getNumberOfUnusedVersionsToKeep() {
		return numberOfUnusedVersionsToKeep;
	}

	public void setNumberOfUnusedVersionsToKeep(int numberOfUnusedVersionsToKeep) {
		this.numberOfUnusedVersionsToKeep = numberOfUnusedVersionsToKeep;
	}

	@XmlAttribute(name="version")
	@XmlJavaTypeAdapter(VersionXmlAdapter.class)
	public Version getVersion() {
		return version;
	}

	public void setVersion(Version version) {
		this.version = version;
	}

	public String getGuidOrName() {
		return guidOrName;
	}

	/**
	 * The JAXB annotation sits on the setter rather than the getter; JAXB accepts either accessor
	 * of the pair as the place to declare the guid-or-name attribute.
	 */
	@XmlAttribute(name="guid-or-name")
	public void setGuidOrName(String guidOrName) {
		this.guidOrName = guidOrName;
	}
}
