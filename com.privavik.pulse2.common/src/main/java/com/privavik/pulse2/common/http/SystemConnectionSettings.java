package com.privavik.pulse2.common.http;

import java.net.URI;

import org.eclipse.core.net.proxy.IProxyData;

/**
 * Settings that leave proxies to the system: the library's connections use the JVM's proxy
 * selector.
 */
public class SystemConnectionSettings extends AbstractConnectionSettings {

	public SystemConnectionSettings(CommunicationsLibrary library, URI serverURI) {
		super(library, new IProxyData[0], serverURI);
	}

	@Override
	public boolean isSystemProxySettings() {
		return true;
	}
}
