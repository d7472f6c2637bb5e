/* Small stand-in for the Maynstall client library, which no registry serves; written from its callers in this repository. */
package org.eclipse.maynstall.client.core;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Hands the body out as a stream; closing it releases the connection. An action answer (XML) in
 * place of the data is read as one, so the server's exception is thrown.
 */
public class MaynstallBinaryResponse implements IMaynstallResponse {

	private InputStream in;

	public void fromWire(final IHttpConnectionResponse response) throws IOException {
		String type = response.getContentType();
		if (type != null && type.startsWith("text/xml")) { //$NON-NLS-1$
			new MaynstallActionResponse().fromWire(response);
			throw new IOException("The server sent no data"); //$NON-NLS-1$
		}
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
