/*
 * Reply to a token login, holding the AuthenticationKey that JAXB reads from and writes to the
 * authentication element; it stays null when the reply carries no such element.
 */
package com.privavik.pulse.common.delivery.ws.api;

import com.privavik.pulse.common.delivery.ws.AbstractDeliveryWebServiceResponse;
import com.privavik.pulse.common.delivery.ws.AuthenticationKey;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="token-response")
public class APITokenLoginResponse extends AbstractDeliveryWebServiceResponse {

	private AuthenticationKey authentication;

	@XmlElement(name="authentication")
	public AuthenticationKey getAuthentication() {
		return authentication;
	}
	
	public void setAuthentication(AuthenticationKey authentication) {
		this.authentication = authentication;
	}
}
