/* Small stand-in for the Maynstall client library, which no registry serves; written from its callers in this repository. */
package org.eclipse.maynstall.client.core;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/** Hands the body out as a stream; closing it releases the connection. */
public class MaynstallBinaryResponse implements IMaynstallResponse {

	private InputStream in;

	public void fromWire(final IHttpConnectionResponse response) throws IOException {
		in = new FilterInputStream(response.getInputStream()) {
			public void close() throws IOException {
				super.close();
				response.cleanup();
			}
		};
	}

	public void fromWire(InputStream in) {
		this.in = in;
	}

	public InputStream getInputStream() {
		return in;
	}

	public boolean isError() {
		return false;
	}
}
