package com.privavik.pulse.tools.installer.internal;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Filter;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.InvalidSyntaxException;

public class InstallerToolsActivator implements BundleActivator {

	private static InstallerToolsActivator plugin;
	private static BundleContext context;

	public static InstallerToolsActivator getDefault() {
		return plugin;
	}

	public static BundleContext getContext() {
		return context;
	}

	/** An OSGi filter; a malformed one is an IllegalArgumentException. */
	public static Filter createFilter(String filter) {
		try {
			return FrameworkUtil.createFilter(filter);
		} catch (InvalidSyntaxException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	public Bundle getBundle() {
		return context.getBundle();
	}

	public void start(BundleContext bundleContext) throws Exception {
		context = bundleContext;
		plugin = this;
	}

	public void stop(BundleContext bundleContext) throws Exception {
		plugin = null;
		context = null;
	}
}
