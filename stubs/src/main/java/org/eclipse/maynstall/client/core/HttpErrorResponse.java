// A small stand-in for the Maynstall client library (org.eclipse.maynstall.client.core), written from its callers.
package org.eclipse.maynstall.client.core;

import java.io.IOException;
import java.io.InputStream;

/**
 * An HTTP error status, thrown by the client.
 */
public class HttpErrorResponse extends Exception implements IMaynstallResponse {

	private static final long serialVersionUID = 1L;

	private int responseCode;
	private String responseMessage;

	public void fromWire(IHttpConnectionResponse response) throws IOException {
		responseCode = response.getResponseCode();
		responseMessage = response.getResponseMessage();
		response.cleanup();
	}

	public void fromWire(InputStream in) {
	}

	public boolean isError() {
		return true;
	}

	public int getResponseCode() {
		return responseCode;
	}

	@Override
	public String getMessage() {
		return "HTTP " + responseCode + " " + responseMessage; //$NON-NLS-1$ //$NON-NLS-2$
	}
}
