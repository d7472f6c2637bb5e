/* Small stand-in for the Maynstall client library, which no registry serves; written from its callers in this repository. */
package org.eclipse.maynstall.client.core;

/** A request that may name its own target; a null URI falls back to the client's base URL. */
public interface IMaynstallRequestWithURI extends IMaynstallRequest {

	String getAbsoluteURI(MaynstallClient client);
}
