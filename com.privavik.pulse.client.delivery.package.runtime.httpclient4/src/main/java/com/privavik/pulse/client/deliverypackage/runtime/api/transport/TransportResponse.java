package com.privavik.pulse.client.deliverypackage.runtime.api.transport;

import java.io.IOException;
import java.io.InputStream;

import org.eclipse.core.runtime.IStatus;

/**
 * The answer to a transport request. The status tells whether the request could be sent at all;
 * the response code and headers are those of the server.
 */
public abstract class TransportResponse {

	private final TransportRequest request;
	private IStatus status;

	public TransportResponse(TransportRequest request) {
		this.request = request;
	}

	public TransportRequest getRequest() {
		return request;
	}

	public IStatus getStatus() {
		return status;
	}

	public void setStatus(IStatus status) {
		this.status = status;
	}

	public abstract InputStream getInputStream() throws IOException;

	public abstract void close() throws IOException;

	public abstract String getHeader(String headerName);

	public abstract int getResponseCode();
}
