/*
 * Authenticated request for global metrics, sent to the get/global/metrics path of the build web
 * service and answered with a GetGlobalMetricsResponse. It has no fields of its own, so only its
 * root element and its path describe it.
 */
package com.privavik.pulse.common.delivery.ws.metrics;

import com.privavik.pulse.common.delivery.model.runtime.WSType;
import com.privavik.pulse.common.delivery.ws.AuthenticatedWebServiceRequest;
import com.privavik.pulse.common.delivery.ws.WSPath;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

@XmlRootElement(name="global-metrics-request")
public class GetGlobalMetricsRequest extends AuthenticatedWebServiceRequest<GetGlobalMetricsResponse> {
	
	public GetGlobalMetricsRequest() {
		super(GetGlobalMetricsResponse.class);
	}

	@XmlTransient
	@Override
	public WSPath getWSRelativePath() {
		return new WSPath(WSType.WSBUILD, "get/global/metrics");
	}

}
