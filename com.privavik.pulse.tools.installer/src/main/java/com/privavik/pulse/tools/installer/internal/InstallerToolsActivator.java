package com.privavik.pulse.tools.installer.internal;

import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;

import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Filter;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceFactory;
import org.osgi.framework.ServiceRegistration;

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

	/**
	 * Without a p2 agent service in the framework, the agent of P2Provider is offered as one; it
	 * is made on first use, once the command has set the p2 data area.
	 */
	public void start(BundleContext bundleContext) throws Exception {
		context = bundleContext;
		plugin = this;
		if (bundleContext.getServiceReference(IProvisioningAgent.SERVICE_NAME) == null)
			bundleContext.registerService(IProvisioningAgent.SERVICE_NAME, new ServiceFactory<Object>() {
				public Object getService(Bundle bundle, ServiceRegistration<Object> registration) {
					return P2Provider.getAgent();
				}

				public void ungetService(Bundle bundle, ServiceRegistration<Object> registration, Object service) {
				}
			}, null);
	}

	public void stop(BundleContext bundleContext) throws Exception {
		plugin = null;
		context = null;
	}
}
