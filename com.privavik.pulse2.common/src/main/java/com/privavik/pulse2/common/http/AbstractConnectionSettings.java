package com.privavik.pulse2.common.http;

import java.net.URI;
import java.util.Arrays;

import org.eclipse.core.net.proxy.IProxyData;
import org.eclipse.equinox.p2.core.UIServices;

/**
 * How the client reaches the network: the library that opens connections, the server and the
 * proxies to use.
 */
public abstract class AbstractConnectionSettings {

	private final CommunicationsLibrary library;
	private final URI serverURI;
	private IProxyData[] proxies;
	private boolean useExtendedTimeouts;
	private boolean hasBeenTested;

	protected AbstractConnectionSettings(CommunicationsLibrary library, IProxyData[] proxies, URI serverURI) {
		this.library = library;
		this.proxies = proxies == null ? new IProxyData[0] : proxies;
		this.serverURI = serverURI;
	}

	public CommunicationsLibrary getLibrary() {
		return library;
	}

	public URI getServerURI() {
		return serverURI;
	}

	public IProxyData[] getProxies() {
		return proxies;
	}

	public void setProxies(IProxyData[] proxies) {
		this.proxies = proxies == null ? new IProxyData[0] : proxies;
	}

	public boolean hasProxies() {
		return proxies.length > 0;
	}

	/**
	 * @return the proxy for the location's scheme, or null for a direct connection
	 */
	public IProxyData selectProxy(URI location) {
		if (location.getHost() == null || isDirectHost(location.getHost()))
			return null;
		for (IProxyData proxy : proxies) {
			if (proxy.getType().equalsIgnoreCase(location.getScheme()) && proxy.getHost() != null)
				return proxy;
		}
		return null;
	}

	/**
	 * @return the proxy for the server, or the first proxy when no server is set
	 */
	public IProxyData selectProxy() {
		if (serverURI == null)
			return proxies.length > 0 ? proxies[0] : null;
		return selectProxy(serverURI);
	}

	protected boolean isDirectHost(String host) {
		return CommunicationsServices.isDirectHost(host);
	}

	/**
	 * @return hosts reached without a proxy
	 */
	public String[] getNonProxyHosts() {
		return new String[0];
	}

	/**
	 * @return whether the proxies are those the system is set up with
	 */
	public boolean isSystemProxySettings() {
		return false;
	}

	/**
	 * Gives the proxy of the same type and host the user name and password.
	 */
	public void updateProxyCredentials(IProxyData proxy, UIServices.AuthenticationInfo credentials) {
		for (IProxyData p : proxies) {
			if (p.getType().equals(proxy.getType()) && String.valueOf(p.getHost()).equals(String.valueOf(proxy.getHost()))) {
				p.setUserid(credentials.getUserName());
				p.setPassword(credentials.getPassword());
			}
		}
	}

	public boolean hasBeenTested() {
		return hasBeenTested;
	}

	public void setHasBeenTested(boolean hasBeenTested) {
		this.hasBeenTested = hasBeenTested;
	}

	public boolean isUseExtendedTimeouts() {
		return useExtendedTimeouts;
	}

	public void setUseExtendedTimeouts(boolean useExtendedTimeouts) {
		this.useExtendedTimeouts = useExtendedTimeouts;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null || obj.getClass() != getClass())
			return false;
		AbstractConnectionSettings other = (AbstractConnectionSettings) obj;
		return library == other.library && String.valueOf(serverURI).equals(String.valueOf(other.serverURI))
				&& Arrays.equals(proxies, other.proxies);
	}

	@Override
	public int hashCode() {
		return String.valueOf(serverURI).hashCode();
	}
}
