package com.privavik.pulse2.client.common.download;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

/**
 * Replaces host names in locations by others (for example an internal mirror for a public host).
 */
public class HostnameReplacementServices {

	private static Map<String, String> hostnames = new HashMap<String, String>();

	/**
	 * @param replacements host names to replace, each mapped to its replacement
	 */
	public static synchronized void setHostnamesToReplace(Map<String, String> replacements) {
		hostnames = new HashMap<String, String>(replacements);
	}

	public static synchronized URI replaceHostnameIfNeeded(URI location) {
		String host = location == null ? null : location.getHost();
		String replacement = host == null ? null : hostnames.get(host);
		if (replacement == null)
			return location;
		try {
			String prefix = new URI(location.getScheme(), location.getUserInfo(), replacement, location.getPort(), null, null, null).toString();
			return new URI(prefix + location.getRawPath() + (location.getRawQuery() == null ? "" : "?" + location.getRawQuery())
					+ (location.getRawFragment() == null ? "" : "#" + location.getRawFragment()));
		} catch (URISyntaxException e) {
			return location;
		}
	}

	public static String replaceHostnameIfNeeded(String location) {
		try {
			return replaceHostnameIfNeeded(new URI(location)).toString();
		} catch (URISyntaxException e) {
			return location;
		}
	}
}
