/*
 * Holds the OSGi bundle context in a static field between start and stop, so code in this package
 * can reach it through getContext.
 */
package com.privavik.pulse.tools.delivery.workservice.api;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class WorkserviceAPIActivator implements BundleActivator {

	private static BundleContext context;

	/**
	 * Returns null before start runs and after stop clears it.
	 */
	static BundleContext getContext() {
		return context;
	}

	public void start( BundleContext bundleContext ) throws Exception {
		WorkserviceAPIActivator.context = bundleContext;
	}

	public void stop( BundleContext bundleContext ) throws Exception {
		WorkserviceAPIActivator.context = null;
	}

}
