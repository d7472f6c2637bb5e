/*
 * Authenticated admin request with no parameters that targets the sdcsuccess/stats endpoint; its
 * reply is an SDCSuccessStatsResponse, a binary response whose status code maps to
 * RetrieveFileError.
 */
package com.privavik.pulse.common.delivery.ws.success;

import com.privavik.pulse.common.delivery.model.runtime.WSType;
import com.privavik.pulse.common.delivery.ws.AuthenticatedWebServiceRequest;
import com.privavik.pulse.common.delivery.ws.WSPath;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "sdc-success-stats-request")
public class SDCSuccessStatsRequest extends
		AuthenticatedWebServiceRequest<SDCSuccessStatsResponse> {

	public SDCSuccessStatsRequest() {
		super(SDCSuccessStatsResponse.class);
	}

	@Override
	public WSPath getWSRelativePath() {
		return new WSPath(WSType.WSADMIN, "sdcsuccess/stats");
	}
}
