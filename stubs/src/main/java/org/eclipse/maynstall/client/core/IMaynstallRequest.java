// A small stand-in for the Maynstall client library (org.eclipse.maynstall.client.core), written from its callers.
package org.eclipse.maynstall.client.core;

import java.io.IOException;

public interface IMaynstallRequest {
	/**
	 * @return the path of the request below the client's base URL
	 */
	String getRelativeURL();

	/**
	 * @return the IMaynstallResponse class, with a public no-argument constructor, that reads the reply
	 */
	Class<?> getResponseClass();

	void toWire(IHttpConnectionRequest request) throws IOException;

	/**
	 * Told before the request is sent again after a failed connection attempt.
	 */
	void setAttemptRetry(boolean retry);
}
