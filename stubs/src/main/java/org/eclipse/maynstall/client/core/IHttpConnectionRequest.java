// A small stand-in for the Maynstall client library (org.eclipse.maynstall.client.core), written from its callers.
package org.eclipse.maynstall.client.core;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The outgoing side of one HTTP exchange, as a request writes itself onto it.
 */
public interface IHttpConnectionRequest {
	void setReadTimeout(int millis);

	void setRequestProperty(String key, String value);

	OutputStream getOutputStream() throws IOException;

	/**
	 * @return true when the body may be handed over whole with setData
	 */
	boolean acceptsByteArray();

	void setData(byte[] data) throws IOException;
}
