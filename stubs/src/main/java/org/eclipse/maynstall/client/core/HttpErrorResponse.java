/* Small stand-in for the Maynstall client library, which no registry serves; written from its callers in this repository. */
package org.eclipse.maynstall.client.core;

import java.io.IOException;
import java.io.InputStream;

/** Thrown by the client when the server answers with an HTTP error status (400 and above). */
public class HttpErrorResponse extends Exception implements IMaynstallResponse {

	private static final long serialVersionUID = 1L;

	private int responseCode;
	private String responseMessage;

	public void fromWire(IHttpConnectionResponse response) throws IOException {
		try {
			responseCode = response.getResponseCode();
			responseMessage = response.getResponseMessage();
		} finally {
			response.cleanup();
		}
	}

	public void fromWire(InputStream in) {
	}

	public boolean isError() {
		return true;
	}

	public int getResponseCode() {
		return responseCode;
	}

	public String getResponseMessage() {
		return responseMessage;
	}

	public String getMessage() {
		return "HTTP " + responseCode + (responseMessage == null ? "" : " " + responseMessage); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
