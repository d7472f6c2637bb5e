package com.privavik.pulse2.client.common;

import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;

/**
 * The build version of the product.
 */
public class PulseBuild {

	/**
	 * @param bundleIds bundles to ask, in order
	 * @return the version of the first of the bundles that is installed, else the system property
	 *         com.privavik.pulse.client.version, else 0.0.0
	 */
	public static String getVersion(String... bundleIds) {
		for (String id : bundleIds) {
			Bundle bundle = Platform.isRunning() ? Platform.getBundle(id) : null;
			if (bundle != null)
				return bundle.getVersion().toString();
		}
		return System.getProperty("com.privavik.pulse.client.version", "0.0.0"); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
