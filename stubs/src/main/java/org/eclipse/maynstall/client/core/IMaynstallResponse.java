/* Small stand-in for the Maynstall client library, which no registry serves; written from its callers in this repository. */
package org.eclipse.maynstall.client.core;

import java.io.IOException;
import java.io.InputStream;

/** Reads the answer to an {@link IMaynstallRequest}; implementations need a public no-argument constructor. */
public interface IMaynstallResponse {

	void fromWire(IHttpConnectionResponse response) throws IOException;

	void fromWire(InputStream in) throws IOException;

	boolean isError();
}
