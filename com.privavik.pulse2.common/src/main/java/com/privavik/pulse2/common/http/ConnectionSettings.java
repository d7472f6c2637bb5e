/*
 * Connection settings with a user-given list of non-proxy hosts. A host on that list connects
 * directly, as does any host the global direct-hosts contributor names.
 */
package com.privavik.pulse2.common.http;

import java.net.URI;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.net.proxy.IProxyData;

/**
 * Settings with proxies given by the user and hosts reached without them.
 */
public class ConnectionSettings extends AbstractConnectionSettings {

	private final List<String> nonProxyHosts;

	public ConnectionSettings(CommunicationsLibrary library, IProxyData[] proxies, String[] nonProxyHosts, URI serverURI) {
		super(library, proxies, serverURI);
		// A null list becomes an empty one, so the lookups below never meet null.
		this.nonProxyHosts = nonProxyHosts == null ? Arrays.<String> asList() : Arrays.asList(nonProxyHosts);
	}

	@Override
	public String[] getNonProxyHosts() {
		return nonProxyHosts.toArray(new String[nonProxyHosts.size()]);
	}

	@Override
	protected boolean isDirectHost(String host) {
		// An exact, case-sensitive match of the whole host string; no wildcard patterns are
		// applied.
		return nonProxyHosts.contains(host) || super.isDirectHost(host);
	}
}
