/* Small stand-in for the Maynstall client library, which no registry serves; written from its callers in this repository. */
package org.eclipse.maynstall.client.core;

import java.io.IOException;

/**
 * A request that {@link MaynstallClient#execute(IMaynstallRequest)} posts to the server path
 * {@link #getRelativeURL()}; the answer is read by a new instance of {@link #getResponseClass()}.
 */
public interface IMaynstallRequest {

	String getRelativeURL();

	Class<?> getResponseClass();

	/** Called with true before the client sends the request again after a failed connect. */
	void setAttemptRetry(boolean retry);

	void toWire(IHttpConnectionRequest request) throws IOException;
}
