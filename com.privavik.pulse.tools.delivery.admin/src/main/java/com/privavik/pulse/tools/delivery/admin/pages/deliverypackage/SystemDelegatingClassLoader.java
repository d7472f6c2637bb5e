package com.privavik.pulse.tools.delivery.admin.pages.deliverypackage;

import com.privavik.pulse.tools.delivery.admin.internal.Activator;

import org.eclipse.osgi.internal.loader.buddy.GlobalPolicy;
import org.osgi.framework.BundleContext;
import org.osgi.service.packageadmin.PackageAdmin;

/**
 * Class loader that resolves classes its parent cannot find through the OSGi
 * global buddy policy, i.e. from any exported package in the framework.
 */
public class SystemDelegatingClassLoader extends ClassLoader {
    private PackageAdmin packageAdmin;
    private GlobalPolicy globalPolicy;

    public SystemDelegatingClassLoader(ClassLoader parent) {
        super(parent);
        BundleContext context = Activator.getContext();
        // The PackageAdmin service is fetched once, here. This needs the bundle context and a
        // registered service when the loader is created.
        packageAdmin = (PackageAdmin) context.getService(context.getServiceReference(PackageAdmin.class.getName()));
        globalPolicy = new GlobalPolicy(packageAdmin);
    }
    
    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        // Only called after the parent loader has failed. A null from the global policy must
        // become ClassNotFoundException to honour the findClass contract.
        Class<?> clazz = globalPolicy.loadClass(name);
        if (clazz == null)
            throw new ClassNotFoundException(name);
        return clazz;
    }
}
