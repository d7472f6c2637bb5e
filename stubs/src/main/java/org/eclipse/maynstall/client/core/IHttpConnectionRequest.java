/* Small stand-in for the Maynstall client library, which no registry serves; written from its callers in this repository. */
package org.eclipse.maynstall.client.core;

import java.io.IOException;
import java.io.OutputStream;

/** The outgoing side of one HTTP exchange, as a request writes itself onto it. */
public interface IHttpConnectionRequest {

	void setRequestProperty(String name, String value);

	void setReadTimeout(int millis);

	OutputStream getOutputStream() throws IOException;

	/** True when the body may be handed over whole through {@link #setData(byte[])}. */
	boolean acceptsByteArray();

	void setData(byte[] data) throws IOException;
}
