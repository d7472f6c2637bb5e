package com.privavik.pulse.client.deliverypackage.runtime.api.transport;

import java.io.InputStream;
import java.net.URI;

/**
 * One HTTP request for a transport: the method and location, and for a POST the body, given as
 * bytes or as a stream of known length.
 */
public class TransportRequest {

	private final URI uri;
	private final HttpMethod method;
	private byte[] requestData;
	private InputStream inputStream;
	private long inputStreamContentLength;

	public TransportRequest(URI uri, HttpMethod method) {
		this.uri = uri;
		this.method = method;
	}

	public URI getUri() {
		return uri;
	}

	public HttpMethod getMethod() {
		return method;
	}

	public byte[] getRequestData() {
		return requestData;
	}

	public void setRequestData(byte[] requestData) {
		this.requestData = requestData;
	}

	public InputStream getInputStream() {
		return inputStream;
	}

	public long getInputStreamContentLength() {
		return inputStreamContentLength;
	}

	public void setInputStream(InputStream inputStream, long contentLength) {
		this.inputStream = inputStream;
		this.inputStreamContentLength = contentLength;
	}
}
