/*
 * Authenticated admin request that sets one DeliverySupportBundleStatus on a group of support
 * bundles at once. The ids and the status travel together in a support-change-status element,
 * posted to the support bundle status path.
 */
package com.privavik.pulse.common.delivery.ws.support;

import com.privavik.pulse.common.delivery.model.deliverypack.DeliverySupportBundleStatus;
import com.privavik.pulse.common.delivery.model.runtime.WSType;
import com.privavik.pulse.common.delivery.ws.AuthenticatedWebServiceRequest;
import com.privavik.pulse.common.delivery.ws.WSPath;

import java.util.Set;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "support-change-status")
public class SupportChangeStatusRequest extends
		AuthenticatedWebServiceRequest<SupportChangeStatusResponse> {

	private Set<String> supportIds;
	private DeliverySupportBundleStatus status;

	public SupportChangeStatusRequest() {
		super(SupportChangeStatusResponse.class);
	}

	@Override
	public WSPath getWSRelativePath() {
		return new WSPath(WSType.WSADMIN, "/support/bundle/status");
	}

	/**
	 * Marshals as a bundles wrapper with one id element per support bundle; the single status
	 * attribute applies to every id listed.
	 */
	@XmlElementWrapper(name = "bundles")
	@XmlElement(name = "id")
	public Set<String> getSupportIds() {
		return supportIds;
	}

	public void setSupportIds(Set<String> supportIds) {
		this.supportIds = supportIds;
	}

	@XmlAttribute(name = "status")
	public DeliverySupportBundleStatus getStatus() {
		return status;
	}

	public void setStatus(DeliverySupportBundleStatus status) {
		this.status = status;
	}
}
