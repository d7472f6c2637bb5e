/*
 * Bundle activator that creates one LauncherLoginOverrideService when the bundle starts and
 * publishes it in the OSGi service registry under the ILauncherLogin interface name.
 */
package com.privavik.pulse2.client.auth.addon.internal;

import com.privavik.pulse2.client.auth.addon.service.ILauncherLogin;
import com.privavik.pulse2.client.auth.addon.service.LauncherLoginOverrideService;

import java.util.Hashtable;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class Activator implements BundleActivator{

    public void start(BundleContext context) throws Exception {
        LauncherLoginOverrideService serviceInstance = new LauncherLoginOverrideService();
        
        // The empty Hashtable means the service is registered with no extra properties.
        context.registerService(ILauncherLogin.class.getName(), serviceInstance, new Hashtable<>());
    }

    /**
     * Nothing to undo by hand, because OSGi unregisters a bundle's services when it stops.
     */
    public void stop(BundleContext context) throws Exception {
        
    }

}
