/*
 * Request sent to the admin service at client/validate to check the client's version. It marshals
 * to an advancedPingRequest element whose only data is the operating system, written as the os
 * attribute, and replies are read as CheckClientVersionResponse.
 */
package com.privavik.pulse.common.delivery.ws.ping;

import com.privavik.pulse.common.delivery.model.runtime.WSType;
import com.privavik.pulse.common.delivery.ws.DeliveryWebServiceRequest;
import com.privavik.pulse.common.delivery.ws.WSPath;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "advancedPingRequest")
public class CheckClientVersionRequest extends DeliveryWebServiceRequest<CheckClientVersionResponse> 
{
	private String operatingSystem;

	public CheckClientVersionRequest() {
		super(CheckClientVersionResponse.class);
	}

	@Override
	public WSPath getWSRelativePath() {
		return new WSPath(WSType.WSADMIN, "client/validate");
	}

	@XmlAttribute(name="os")
	public String getOperatingSystem() {
		return operatingSystem;
	}

	public void setOperatingSystem(String operatingSystem) {
		this.operatingSystem = operatingSystem;
	}
}
