package com.privavik.pulse.common.delivery.ws.packages;

import com.privavik.pulse.common.delivery.ws.AbstractDeliveryWebServiceResponse;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The portal address of a package; null when the server has none for it.
 */
@XmlRootElement(name = "package-portal-url-response")
public class PackagePortalUrlResponse extends AbstractDeliveryWebServiceResponse {

	private String url;

	@XmlAttribute(name = "url")
	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
