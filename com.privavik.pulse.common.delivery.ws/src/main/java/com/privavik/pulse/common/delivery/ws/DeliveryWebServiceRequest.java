/*
 * Base for typed delivery requests. It holds the response class the caller expects, which is kept
 * out of the XML, and the client version, which is written as the "client-version" attribute
 * through an adapter. Subclasses supply the relative service path. AuthenticationKey compares the
 * client version against each restriction's minimum and treats a null version as 4.2.0.
 */
package com.privavik.pulse.common.delivery.ws;

import com.privavik.pulse.common.delivery.model.adapters.VersionXmlAdapter;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.osgi.framework.Version;

public abstract class DeliveryWebServiceRequest<E extends IDeliveryWebServiceResponse> {
	public static final String EXPIRED_CLIENT = "EXPIRED_CLIENT";

	private Class<? extends E> responseClass;
	private Version clientVersion;

	public DeliveryWebServiceRequest() {
		responseClass = null;
	}

	protected DeliveryWebServiceRequest(Class<? extends E> responseClass) {
		this.responseClass = responseClass;
	}

	@XmlAttribute(name = "client-version")
	@XmlJavaTypeAdapter(VersionXmlAdapter.class)
	public Version getClientVersion() {
		return clientVersion;
	}

	public void setClientVersion(Version clientVersion) {
		this.clientVersion = clientVersion;
	}

	@XmlTransient
	public Class<? extends E> getResponseClass() {
		return responseClass;
	}

	@XmlTransient
	public abstract WSPath getWSRelativePath();

	/**
	 * Default timeout in millis
	 * 
	 * @return timeout in millis
	 */
	public int getTimeout() {
		// 10 × 60 × 1000 = 600000 ms, which is ten minutes; subclasses may override it.
		return 10 * 60 * 1000;
	}
}
