/*
 * Keeps the bundle context and the last started instance in static fields, so other classes can
 * load icons and write to this bundle's platform log. Images are loaded lazily from the bundle's
 * icons folder into an ImageRegistry and reused by name. getImage and log both go through the
 * stored context, so they need start to have run and fail once stop has cleared it.
 */
package com.privavik.pulse.tools.delivery.workservice.ui.internal;

import java.io.FileNotFoundException;
import java.net.URL;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.graphics.Image;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Pulse Deploy Workservice Common UI bundle activator.
 * 
 * 
 */
public class Activator implements BundleActivator {

    private static final String PLUGIN_ID = "com.privavik.pulse.tools.delivery.workservice.ui"; //$NON-NLS-1$

    private static BundleContext context;

    private static Activator instance;

    private ImageRegistry registry;

    static BundleContext getContext() {
        return context;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * org.osgi.framework.BundleActivator#start(org.osgi.framework.BundleContext
     * )
     */
    public void start(BundleContext bundleContext) throws Exception {
        Activator.context = bundleContext;
        instance = this;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * org.osgi.framework.BundleActivator#stop(org.osgi.framework.BundleContext)
     */
    public void stop(BundleContext bundleContext) throws Exception {
        // Clears the context but not instance, so getInstance still returns this object after
        // stop.
        Activator.context = null;
    }

    /**
     * @return the instance
     */
    public static Activator getInstance() {
        return instance;
    }

    public Image getImage(String image) {
        // The registry is created on the first image request.
        if (registry == null) {
            registry = new ImageRegistry();
        }

        Image img = registry.get(image);
        if (img != null)
            return img;

        try {
            // The name is resolved under icons/ in the bundle. A missing entry raises
            // FileNotFoundException, which the catch below handles.
            URL imageURL = context.getBundle().getEntry("icons/" + image); //$NON-NLS-1$
            if (imageURL == null) {
                throw new FileNotFoundException("icons/" + image); //$NON-NLS-1$
            }
            registry.put(image, ImageDescriptor.createFromURL(imageURL));
            return registry.get(image);
        } catch (Exception e) {
            // Any failure is logged with the image name and null is returned, so callers must
            // handle null.
            log(IStatus.ERROR, "Could not retrieve expected image from bundle: " + image, e); //$NON-NLS-1$
            return null;
        }
    }

    public void log(int severity, String message, Exception e) {
        log(new Status(severity, PLUGIN_ID, message, e));
    }

    public void log(IStatus status) {
        // Reads the stored context, so a call before start or after stop throws
        // NullPointerException.
        Platform.getLog(context.getBundle()).log(status);
    }
}
