// A small stand-in for the Maynstall client library (org.eclipse.maynstall.client.core), written from its callers.
package org.eclipse.maynstall.client.core;

/**
 * Holds the client that the application talks to its server with.
 */
public class MaynstallActionServices {

	private static final MaynstallActionServices instance = new MaynstallActionServices();

	private MaynstallClient client;

	public static MaynstallActionServices getInstance() {
		return instance;
	}

	public MaynstallClient getMaynstallClient() {
		return client;
	}

	public void setMaynstallClient(MaynstallClient client) {
		this.client = client;
	}
}
