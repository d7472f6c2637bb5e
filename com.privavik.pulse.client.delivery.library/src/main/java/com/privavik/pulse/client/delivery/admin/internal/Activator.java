/*
 * Saves the OSGi bundle context and this instance in static fields while the bundle is running,
 * clearing both on stop, and looks up the p2 provisioning agent and services it offers.
 */
package com.privavik.pulse.client.delivery.admin.internal;

import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

public class Activator implements BundleActivator {

	public static final String PLUGIN_ID = "com.privavik.pulse.client.delivery.library";

	private static BundleContext context;
	private static Activator instance;

	static BundleContext getContext() {
		return context;
	}

	public void start(BundleContext bundleContext) throws Exception {
		Activator.context = bundleContext;
		instance = this;
	}

	public void stop(BundleContext bundleContext) throws Exception {
		instance = null;
		Activator.context = null;
	}

	public static Activator getInstance() {
		return instance;
	}

	/**
	 * Looks the service up by class name on the agent and casts the result unchecked; returns null
	 * when no agent is registered.
	 */
	@SuppressWarnings("unchecked")
	public <T> T getService(Class<T> serviceClass) {
		IProvisioningAgent p2agent = getP2Agent();
		if (p2agent == null) {
			return null;
		}
		return (T) p2agent.getService(serviceClass
				.getName());
	}
	
	/**
	 * The service reference is released in finally right after obtaining the agent, so this class
	 * holds no usage count on it.
	 */
	public IProvisioningAgent getP2Agent() {
		ServiceReference sr = context.getServiceReference(IProvisioningAgent.SERVICE_NAME);
		if (sr == null) {
			return null;
		}
		try {
			return (IProvisioningAgent) context.getService(sr);
		} finally {
			context.ungetService(sr);
		}
	}
}
