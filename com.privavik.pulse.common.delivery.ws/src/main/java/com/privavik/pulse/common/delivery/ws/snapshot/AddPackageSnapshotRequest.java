package com.privavik.pulse.common.delivery.ws.snapshot;

import com.privavik.pulse.common.delivery.model.runtime.WSType;
import com.privavik.pulse.common.delivery.ws.AuthenticatedWebServiceRequest;
import com.privavik.pulse.common.delivery.ws.WSPath;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Sent to the admin service at package/snapshot/add: keeps the given promoted version of a package
 * as a snapshot with a label and a description. A null value leaves its attribute out.
 */
@XmlRootElement(name = "addSnapshotRequest")
public class AddPackageSnapshotRequest extends
		AuthenticatedWebServiceRequest<AddPackageSnapshotResponse> {

	private String guid;
	private String version;
	private String label;
	private String description;

	public AddPackageSnapshotRequest() {
		super(AddPackageSnapshotResponse.class);
	}

	@Override
	public WSPath getWSRelativePath() {
		return new WSPath(WSType.WSADMIN, "package/snapshot/add");
	}

	@XmlAttribute
	public String getGuid() {
		return guid;
	}

	public void setGuid(String guid) {
		this.guid = guid;
	}

	@XmlAttribute
	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	@XmlAttribute
	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	@XmlAttribute
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
