/*
 * Keeps the bundle context in a static field from start until stop, so other classes of the bundle
 * can reach it through getContext. It also turns filter strings into OSGi filters.
 */
package com.privavik.pulse2.client.common.provisioning.internal;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Filter;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.InvalidSyntaxException;

/**
 * Activator of the provisioning bundle; keeps the bundle context.
 */
public class Activator implements BundleActivator {

	public static final String PLUGIN_ID = "com.privavik.pulse2.client.common.provisioning"; //$NON-NLS-1$

	/**
	 * Null before start and again after stop.
	 */
	private static BundleContext context;

	public static BundleContext getContext() {
		return context;
	}

	/**
	 * @throws IllegalArgumentException for a filter that cannot be parsed
	 */
	public static Filter createFilter(String filter) {
		try {
			return FrameworkUtil.createFilter(filter);
		} catch (InvalidSyntaxException e) {
			// The checked syntax exception becomes an unchecked one, with the filter text as its
			// message.
			throw new IllegalArgumentException(filter, e);
		}
	}

	public void start(BundleContext bundleContext) throws Exception {
		context = bundleContext;
	}

	public void stop(BundleContext bundleContext) throws Exception {
		context = null;
	}
}
