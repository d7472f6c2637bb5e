/*
 * A status-bearing response that carries a raw InputStream and its byte length instead of XML
 * content; both getters are transient, so JAXB writes only the inherited status.
 */
package com.privavik.pulse.common.delivery.ws;

import java.io.InputStream;

import javax.xml.bind.annotation.XmlTransient;

public class BinaryWebServiceResponse extends AbstractDeliveryWebServiceResponse implements IStreamingWebServiceResponse {
	private InputStream stream;
	private long length;
	
	public BinaryWebServiceResponse() {
	}

	public void setStream(InputStream stream, long length) {
		this.stream = stream;
		this.length = length;
	}

	@XmlTransient
	public InputStream getStream() {
		return stream;
	}
	
	@XmlTransient
	public long getLength() {
		return length;
	}
}
