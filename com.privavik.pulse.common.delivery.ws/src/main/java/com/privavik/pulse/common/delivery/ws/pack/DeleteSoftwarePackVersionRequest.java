/*
 * Names the pack and version to remove, and is sent to the admin service at pack/version/delete.
 * The base class is given DeleteSoftwarePackVersionResponse.class as its response type.
 */
package com.privavik.pulse.common.delivery.ws.pack;

import com.privavik.pulse.common.delivery.model.adapters.VersionXmlAdapter;
import com.privavik.pulse.common.delivery.model.runtime.WSType;
import com.privavik.pulse.common.delivery.ws.AuthenticatedWebServiceRequest;
import com.privavik.pulse.common.delivery.ws.WSPath;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.osgi.framework.Version;

/**
 * Asks the server to uninstall one version of a software pack.
 */
@XmlRootElement(name = "deleteSoftwarePackVersionRequest")
public class DeleteSoftwarePackVersionRequest extends AuthenticatedWebServiceRequest<DeleteSoftwarePackVersionResponse> {

	private String packId;
	private Version version;

	/**
	 * JAXB uses the no-argument form; the two-argument form chains to it, so the base constructor
	 * always runs with the response class before the fields are set.
	 */
	public DeleteSoftwarePackVersionRequest() {
		super(DeleteSoftwarePackVersionResponse.class);
	}

	public DeleteSoftwarePackVersionRequest(String packId, Version version) {
		this();
		this.packId = packId;
		this.version = version;
	}

	@Override
	public WSPath getWSRelativePath() {
		return new WSPath(WSType.WSADMIN, "pack/version/delete");
	}

	@XmlAttribute(name = "pack-id")
	public String getPackId() {
		return packId;
	}

	public void setPackId(String packId) {
		this.packId = packId;
	}

	/**
	 * The version is sent as text through VersionXmlAdapter, so it must be an OSGi Version rather
	 * than a free string.
	 */
	@XmlAttribute(name = "version")
	@XmlJavaTypeAdapter(VersionXmlAdapter.class)
	public Version getVersion() {
		return version;
	}

	public void setVersion(Version version) {
		this.version = version;
	}
}
