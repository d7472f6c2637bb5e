package com.privavik.pulse.compatibility;

import org.eclipse.core.internal.net.ProxyData;
import org.eclipse.core.net.proxy.IProxyData;

/**
 * Creates proxy data through the constructor of the running core.net.
 */
public class ProxyDataCompatibility {

	public static IProxyData newProxyData(String type, String host, int port, boolean requiresAuthentication,
			String source) {
		return new ProxyData(type, host, port, requiresAuthentication, source);
	}
}
