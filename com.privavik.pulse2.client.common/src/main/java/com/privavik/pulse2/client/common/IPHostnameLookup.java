package com.privavik.pulse2.client.common;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class IPHostnameLookup {

	/**
	 * @return the host name of an IP address, or null if the text is no IP address or no name is
	 *         found
	 */
	public static String getHostNameForIP(String host) {
		if (host == null || !host.matches("[0-9.]+|[0-9a-fA-F:]+:[0-9a-fA-F:.]*")) //$NON-NLS-1$
			return null;
		try {
			String name = InetAddress.getByName(host).getCanonicalHostName();
			return name.equals(host) ? null : name;
		} catch (UnknownHostException e) {
			return null;
		}
	}
}
