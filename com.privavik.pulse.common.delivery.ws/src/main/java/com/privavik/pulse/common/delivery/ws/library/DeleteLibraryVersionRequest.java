/*
 * Admin request that removes a library version, identified by library id and version, answered
 * with a DeleteLibraryVersionResponse. All three values are sent as XML attributes. The version
 * passes through VersionXmlAdapter to become an attribute string. The deleteAll flag defaults to
 * false.
 */
package com.privavik.pulse.common.delivery.ws.library;

import com.privavik.pulse.common.delivery.model.adapters.VersionXmlAdapter;
import com.privavik.pulse.common.delivery.model.runtime.WSType;
import com.privavik.pulse.common.delivery.ws.AuthenticatedWebServiceRequest;
import com.privavik.pulse.common.delivery.ws.WSPath;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.osgi.framework.Version;

/**
 * Used to remove a certain version of a specific library
 * 
 */
@XmlRootElement(name = "deleteLibraryVersionRequest")
public class DeleteLibraryVersionRequest extends AuthenticatedWebServiceRequest<DeleteLibraryVersionResponse> {

	private String id;
	private Version version;
	private boolean deleteAll;

	public DeleteLibraryVersionRequest() {
		super(DeleteLibraryVersionResponse.class);
	}

	public DeleteLibraryVersionRequest(String id, Version version) {
		// Chains to the no-arg constructor so the response class is still registered with the base
		// request.
		this();
		this.id = id;
		this.version = version;
	}

	/**
	 * The annotation sits on the setter, but JAXB maps the setter and getter pair as one
	 * attribute.
	 */
	@XmlAttribute(name = "id")
	public void setId(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public void setVersion(Version version) {
		this.version = version;
	}

	@XmlAttribute(name = "version")
	@XmlJavaTypeAdapter(VersionXmlAdapter.class)
	public Version getVersion() {
		return version;
	}

	/**
	 * Primitive flag, always sent; neither constructor sets it, so it stays false unless
	 * setDeleteAll is called.
	 */
	@XmlAttribute(name = "delete-all")
	public boolean isDeleteAll() {
		return deleteAll;
	}

	public void setDeleteAll(boolean deleteAll) {
		this.deleteAll = deleteAll;
	}

	@Override
	public WSPath getWSRelativePath() {
		return new WSPath(WSType.WSADMIN, "libraries/delete");
	}
}
