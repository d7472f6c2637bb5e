/*
 * Authenticated admin request that asks for one package snapshot to be deleted, named by guid and
 * version. Both values travel as XML attributes of removeSnapshotRequest, and the reply is typed
 * as a RemovePackageSnapshotResponse.
 */
package com.privavik.pulse.common.delivery.ws.snapshot;

import com.privavik.pulse.common.delivery.model.runtime.WSType;
import com.privavik.pulse.common.delivery.ws.AuthenticatedWebServiceRequest;
import com.privavik.pulse.common.delivery.ws.WSPath;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "removeSnapshotRequest")
public class RemovePackageSnapshotRequest extends
		AuthenticatedWebServiceRequest<RemovePackageSnapshotResponse> {

	private String guid;
	private String version;

	public RemovePackageSnapshotRequest() {
		// Registers RemovePackageSnapshotResponse with the base request as the reply type for this
		// request.
		super(RemovePackageSnapshotResponse.class);
	}

	@Override
	public WSPath getWSRelativePath() {
		return new WSPath(WSType.WSADMIN, "package/snapshot/delete");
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

}
