package com.privavik.pulse.client.delivery.platform.internal;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Filter;
import org.osgi.framework.InvalidSyntaxException;

/**
 * Bundle activator that keeps the bundle context, making
 * OSGi filter creation available for other classes.
 *
 */
public class DeliveryPackageActivator implements BundleActivator {

	public static final String PLUGIN_ID = "com.privavik.pulse.client.delivery.platform";
	private static BundleContext context;
	private static DeliveryPackageActivator instance;
	
	@Override
	public void start(BundleContext context) throws Exception {
		DeliveryPackageActivator.context = context;
		instance = this;
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		// Clearing the context makes later createFilter calls fail with IllegalStateException. The
		// instance field is not cleared, so getInstance still returns this activator after stop.
		DeliveryPackageActivator.context = null;
	}

	/**
	 * For a given LDAP filter, create an OSGi service filter
	 * 
	 * @param filter - LDAP filter
	 * @return - resultant service filter
	 */
	public static Filter createFilter(String filter) {
		if (context == null)
			throw new IllegalStateException("context is not initialized");
		try {
			return context.createFilter(filter);
		} catch (InvalidSyntaxException e) {
			// A bad filter becomes an unchecked IllegalArgumentException whose message is the
			// filter text, so callers need no checked-exception handling.
			throw new IllegalArgumentException(filter, e);
		}
	}
	
	/**
	 * @return singleton instance of this class
	 */
	public static DeliveryPackageActivator getInstance() {
		return instance;
	}
}
