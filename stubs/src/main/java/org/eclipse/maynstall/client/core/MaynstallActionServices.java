/* Small stand-in for the Maynstall client library, which no registry serves; written from its callers in this repository. */
package org.eclipse.maynstall.client.core;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the client that action requests go through and the session whose String entries travel
 * with each action (see {@link MaynstallActionRequest}).
 */
public class MaynstallActionServices {

	private static final MaynstallActionServices INSTANCE = new MaynstallActionServices();

	private volatile MaynstallClient client;
	private final Map<String, Object> session = new ConcurrentHashMap<String, Object>();

	public static MaynstallActionServices getInstance() {
		return INSTANCE;
	}

	/** The client set last; null until {@link #setMaynstallClient(MaynstallClient)} is called. */
	public MaynstallClient getMaynstallClient() {
		return client;
	}

	public void setMaynstallClient(MaynstallClient client) {
		this.client = client;
	}

	public Map<String, Object> getSession() {
		return session;
	}
}
