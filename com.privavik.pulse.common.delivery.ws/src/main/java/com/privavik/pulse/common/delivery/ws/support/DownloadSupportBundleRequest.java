/*
 * Authenticated admin request to download one support bundle, identified by an id sent as the
 * support-id attribute; the reply is typed as a DownloadSupportBundleResponse.
 */
package com.privavik.pulse.common.delivery.ws.support;

import com.privavik.pulse.common.delivery.model.runtime.WSType;
import com.privavik.pulse.common.delivery.ws.AuthenticatedWebServiceRequest;
import com.privavik.pulse.common.delivery.ws.WSPath;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "download-support-request")
public class DownloadSupportBundleRequest extends
		AuthenticatedWebServiceRequest<DownloadSupportBundleResponse> {

	private String supportBundleId;

	public DownloadSupportBundleRequest() {
		super(DownloadSupportBundleResponse.class);
	}

	@Override
	public WSPath getWSRelativePath() {
		return new WSPath(WSType.WSADMIN, "/support/bundle/download");
	}

	/**
	 * Marshals under the hyphenated name support-id rather than the property name; a null id
	 * leaves the attribute out.
	 */
	@XmlAttribute(name = "support-id")
	public String getSupportBundleId() {
		return supportBundleId;
	}

	public void setSupportBundleId(String supportBundleId) {
		this.supportBundleId = supportBundleId;
	}

}
