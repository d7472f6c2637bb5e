package com.privavik.pulse2.common.util;

import java.net.URI;

public class PulseURIUtil {

	/**
	 * @return false for file:, jar:file: and other local locations
	 */
	public static boolean isRemote(URI uri) {
		String scheme = uri.getScheme();
		if (scheme == null || "file".equalsIgnoreCase(scheme)) //$NON-NLS-1$
			return false;
		if ("jar".equalsIgnoreCase(scheme)) //$NON-NLS-1$
			return uri.getSchemeSpecificPart().startsWith("file:") ? false : true; //$NON-NLS-1$
		return true;
	}

	/**
	 * Gives one spelling to equal locations: a normalised path without a trailing slash.
	 */
	public static URI normalize(URI uri) {
		if (uri == null || uri.isOpaque())
			return uri;
		String s = uri.normalize().toString();
		if (s.endsWith("/") && uri.getPath() != null && uri.getPath().length() > 1) //$NON-NLS-1$
			s = s.substring(0, s.length() - 1);
		return URI.create(s);
	}
}
