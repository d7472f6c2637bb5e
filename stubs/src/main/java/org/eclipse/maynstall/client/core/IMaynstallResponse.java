// A small stand-in for the Maynstall client library (org.eclipse.maynstall.client.core), written from its callers.
package org.eclipse.maynstall.client.core;

import java.io.IOException;
import java.io.InputStream;

public interface IMaynstallResponse {
	void fromWire(IHttpConnectionResponse response) throws IOException;

	void fromWire(InputStream in) throws IOException;

	boolean isError();
}
