/* Small stand-in for the Maynstall client library, which no registry serves; written from its callers in this repository. */
package org.eclipse.maynstall.client.core;

import java.io.IOException;
import java.io.InputStream;

/** The incoming side of one HTTP exchange. cleanup() releases the connection. */
public interface IHttpConnectionResponse {

	int getResponseCode() throws IOException;

	String getResponseMessage() throws IOException;

	String getHeaderField(String name) throws IOException;

	String getContentType() throws IOException;

	InputStream getInputStream() throws IOException;

	void cleanup();
}
