/*
 * JAXB-bound request for system health metrics, sent to the admin web service and answered with a
 * SystemHealthResponse.
 */
package com.privavik.pulse.common.delivery.ws.health;

import com.privavik.pulse.common.delivery.model.runtime.WSType;
import com.privavik.pulse.common.delivery.ws.DeliveryWebServiceRequest;
import com.privavik.pulse.common.delivery.ws.WSPath;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "healthRequest")
public class SystemHealthRequest extends DeliveryWebServiceRequest<SystemHealthResponse> {

	public SystemHealthRequest() {
		// Passes the response class to the base request.
		super(SystemHealthResponse.class);
	}

	@Override
	public WSPath getWSRelativePath() {
		return new WSPath(WSType.WSADMIN, "metrics/system");
	}

}
