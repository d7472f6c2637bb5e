/*
 * Adds an AuthenticationKey, written as the "authentication" element, to a delivery request; that
 * key's isAuthorized checks its restrictions and the request's client version.
 */
package com.privavik.pulse.common.delivery.ws;

import javax.xml.bind.annotation.XmlElement;

/**
 * Class for all web service requests that use session authentication
 * 
 * @see AuthenticationKey
 */
public abstract class AuthenticatedWebServiceRequest<E extends IDeliveryWebServiceResponse>
		extends DeliveryWebServiceRequest<E> {
	private AuthenticationKey authentication;

	public AuthenticatedWebServiceRequest() {
		// JAXB needs this no-argument constructor, and it leaves the response class null.
		this(null);
	}

	protected AuthenticatedWebServiceRequest(Class<? extends E> responseClass) {
		super(responseClass);
	}

	@XmlElement(name = "authentication")
	public AuthenticationKey getAuthentication() {
		return authentication;
	}

	public void setAuthentication(AuthenticationKey authentication) {
		this.authentication = authentication;
	}
}
