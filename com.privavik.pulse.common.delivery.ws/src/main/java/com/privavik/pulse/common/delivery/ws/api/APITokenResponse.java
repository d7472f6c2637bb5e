/*
 * Adds the issued token as a single attribute on top of the base response's status; the token
 * stays null until it is set.
 */
package com.privavik.pulse.common.delivery.ws.api;

import com.privavik.pulse.common.delivery.ws.AbstractDeliveryWebServiceResponse;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The API token issued for the passphrase of the request.
 */
@XmlRootElement(name="token-response")
public class APITokenResponse extends AbstractDeliveryWebServiceResponse {

	private String token;

	@XmlAttribute(name="token")
	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}
}
