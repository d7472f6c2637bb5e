/*
 * Authenticated admin request that names the support bundles to delete and sends them to the
 * support bundle delete path.
 */
package com.privavik.pulse.common.delivery.ws.support;

import com.privavik.pulse.common.delivery.model.runtime.WSType;
import com.privavik.pulse.common.delivery.ws.AuthenticatedWebServiceRequest;
import com.privavik.pulse.common.delivery.ws.WSPath;

import java.util.Set;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "support-delete-request")
public class DeleteSupportRequest extends
		AuthenticatedWebServiceRequest<DeleteSupportResponse> {

	private Set<String> bundlesToDelete;

	public DeleteSupportRequest() {
		super(DeleteSupportResponse.class);
	}

	@Override
	public WSPath getWSRelativePath() {
		return new WSPath(WSType.WSADMIN, "/support/bundle/delete");
	}

	/**
	 * Marshals as a delete wrapper element with one support element per bundle id. Being a Set, it
	 * drops duplicate ids, and its iteration order sets the element order.
	 */
	@XmlElementWrapper(name = "delete")
	@XmlElement(name = "support")
	public Set<String> getBundlesToDelete() {
		return bundlesToDelete;
	}

	public void setBundlesToDelete(Set<String> bundlesToDelete) {
		this.bundlesToDelete = bundlesToDelete;
	}
}
