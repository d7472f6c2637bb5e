/*
 * Authenticated admin request to "mappings/set" that carries a ServerRuntimeWebMappings object as
 * its web-mapping element and is answered by a SetWebMappingsResponse.
 */
package com.privavik.pulse.common.delivery.ws.mappings;

import com.privavik.pulse.common.delivery.model.runtime.ServerRuntimeWebMappings;
import com.privavik.pulse.common.delivery.model.runtime.WSType;
import com.privavik.pulse.common.delivery.ws.AuthenticatedWebServiceRequest;
import com.privavik.pulse.common.delivery.ws.WSPath;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The root element is named discoverRcpIUsRequest, so the XML on the wire uses that name and not
 * one that matches the class.
 */
@XmlRootElement(name = "discoverRcpIUsRequest")
public class SetWebMappingsRequest
		extends
			AuthenticatedWebServiceRequest<SetWebMappingsResponse> {

	/**
	 * Stays null until set, and a null value leaves the web-mapping element out of the XML.
	 */
	private ServerRuntimeWebMappings webMappings;

	public SetWebMappingsRequest() {
		super(SetWebMappingsResponse.class);
	}

	/**
	 * @return the web mappings
	 */
	@XmlElement(name = "web-mapping")
	public ServerRuntimeWebMappings getWebMappings() {
		return webMappings;
	}

	/**
	 * @param webMappings
	 *            the web mappings to set
	 */
	public void setWebMappings(ServerRuntimeWebMappings webMappings) {
		this.webMappings = webMappings;
	}

	@Override
	public WSPath getWSRelativePath() {
		return new WSPath(WSType.WSADMIN, "mappings/set");
	}
	

}
