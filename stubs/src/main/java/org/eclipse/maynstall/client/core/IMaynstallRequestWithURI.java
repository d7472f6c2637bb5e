// A small stand-in for the Maynstall client library (org.eclipse.maynstall.client.core), written from its callers.
package org.eclipse.maynstall.client.core;

/**
 * A request that names its own address.
 */
public interface IMaynstallRequestWithURI extends IMaynstallRequest {
	/**
	 * @return the absolute URL to send to, or null to use the client's base URL
	 */
	String getAbsoluteURI(MaynstallClient client);
}
