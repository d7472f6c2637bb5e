/*
 * Starts the HttpClient4 transport when the bundle starts and keeps the bundle context in a static
 * field, where the rest of the bundle reads it through getContext.
 */
package com.privavik.pulse.client.deliverypackage.runtime.httpclient4.internal;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Activates the HttpClient4 transport.
 */
public class HttpClient4Activator implements BundleActivator {

    /**
     * The bundle context.
     */
    private static BundleContext context;

    /**
     * Returns null before start and after stop, because stop clears the static field.
     */
    static BundleContext getContext() {
        return context;
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.osgi.framework.BundleActivator#start(org.osgi.framework.BundleContext)
     */
    public void start(BundleContext bundleContext) throws Exception {
        context = bundleContext;
        new HttpClient4Transport().activate();
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.osgi.framework.BundleActivator#stop(org.osgi.framework.BundleContext)
     */
    public void stop(BundleContext bundleContext) throws Exception {
        context = null;
    }

    /**
     * Used as the plug-in identifier in the error statuses that the transport builds.
     */
    public static final String PLUGIN_ID = "com.privavik.pulse.client.delivery.package.runtime.httpclient4"; //$NON-NLS-1$
}
