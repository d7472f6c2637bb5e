// A small stand-in for the Maynstall client library (org.eclipse.maynstall.client.core), written from its callers.
package org.eclipse.maynstall.client.core;

import java.io.IOException;
import java.io.InputStream;

/**
 * The incoming side of one HTTP exchange.
 */
public interface IHttpConnectionResponse {
	int getResponseCode() throws IOException;

	String getResponseMessage() throws IOException;

	String getHeaderField(String name) throws IOException;

	String getContentType() throws IOException;

	InputStream getInputStream() throws IOException;

	/**
	 * Releases the connection.
	 */
	void cleanup();
}
