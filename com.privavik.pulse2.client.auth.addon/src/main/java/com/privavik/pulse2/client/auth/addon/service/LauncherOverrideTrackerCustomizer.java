package com.privavik.pulse2.client.auth.addon.service;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * Service tracker customizer that gets the service object from the bundle context when a tracked
 * service appears and releases it when the service goes away.
 */
public class LauncherOverrideTrackerCustomizer implements ServiceTrackerCustomizer {

	private final BundleContext context;

	public LauncherOverrideTrackerCustomizer(BundleContext context) {
		this.context = context;
	}

	@Override
	public Object addingService(ServiceReference reference) {
		ILauncherLogin service = (ILauncherLogin) context.getService(reference);
		return service;
	}

	@Override
	public void modifiedService(ServiceReference reference, Object service) {

		// Handles a property change by releasing the service and getting it again, which keeps the
		// get and unget counts balanced.
		this.removedService(reference, service);
		this.addingService(reference);

	}

	@Override
	public void removedService(ServiceReference reference, Object service) {
		context.ungetService(reference);
	}

}
