/* Small stand-in for the composite-bundle service (CompositeBundleFactory) that old Equinox releases registered as a framework service; written from its callers in this repository. */
package org.osgi.service.framework;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.stream.Stream;

import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.Constants;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

/**
 * Installs a composite as a child framework in this JVM, with its own storage in a temporary
 * folder. The child takes this framework's boot delegation and parent class loader, and the
 * services of the child that match the CompositeServiceFilter-Export header are registered here
 * under the same class names. Registered by Declarative Services (OSGI-INF/compositeBundleFactory.xml).
 */
public class CompositeBundleFactoryImpl implements CompositeBundleFactory {

	private static final String[] INHERITED = { Constants.FRAMEWORK_BOOTDELEGATION, Constants.FRAMEWORK_BUNDLE_PARENT,
			"osgi.parentClassloader", "osgi.contextClassLoaderParent" }; //$NON-NLS-1$ //$NON-NLS-2$

	private BundleContext parent;

	protected void activate(BundleContext context) {
		parent = context;
	}

	public CompositeBundle installCompositeBundle(Map configuration, String location, Map compositeManifest) throws BundleException {
		File storage;
		try {
			storage = Files.createTempDirectory("composite.").toFile(); //$NON-NLS-1$
		} catch (IOException e) {
			throw new BundleException("No storage for " + location, e); //$NON-NLS-1$
		}
		Map<String, String> config = new HashMap<>();
		for (String key : INHERITED) {
			if (parent.getProperty(key) != null)
				config.put(key, parent.getProperty(key));
		}
		config.putAll(configuration);
		config.put(Constants.FRAMEWORK_STORAGE, storage.getPath());
		Framework child = ServiceLoader.load(FrameworkFactory.class, FrameworkFactory.class.getClassLoader()).iterator().next().newFramework(config);
		child.init();
		Composite composite = new Composite(location, child, storage);
		String filter = (String) compositeManifest.get("CompositeServiceFilter-Export"); //$NON-NLS-1$
		if (filter != null) {
			try {
				child.getBundleContext().addServiceListener(composite, filter);
			} catch (InvalidSyntaxException e) {
				throw new BundleException("Invalid CompositeServiceFilter-Export: " + filter, e); //$NON-NLS-1$
			}
		}
		return (CompositeBundle) Proxy.newProxyInstance(CompositeBundle.class.getClassLoader(), new Class<?>[] { CompositeBundle.class }, composite);
	}

	/**
	 * The composite bundle: the child framework, but for its name, start, stop and uninstall.
	 */
	private class Composite implements InvocationHandler, ServiceListener {
		private final String location;
		private final Framework child;
		private final File storage;
		private final Map<ServiceReference<?>, ServiceRegistration<?>> exported = new HashMap<>();

		Composite(String location, Framework child, File storage) {
			this.location = location;
			this.child = child;
			this.storage = storage;
		}

		public synchronized void serviceChanged(ServiceEvent event) {
			ServiceReference<?> ref = event.getServiceReference();
			if (event.getType() == ServiceEvent.REGISTERED) {
				exported.put(ref, parent.registerService((String[]) ref.getProperty(Constants.OBJECTCLASS), child.getBundleContext().getService(ref), null));
			} else if (event.getType() == ServiceEvent.UNREGISTERING || event.getType() == ServiceEvent.MODIFIED_ENDMATCH) {
				unexport(ref);
			}
		}

		private void unexport(ServiceReference<?> ref) {
			ServiceRegistration<?> registration = exported.remove(ref);
			if (registration != null) {
				registration.unregister();
				child.getBundleContext().ungetService(ref);
			}
		}

		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
			switch (method.getName()) {
			case "getCompositeFramework": //$NON-NLS-1$
				return child;
			case "getSymbolicName": //$NON-NLS-1$
				return location.split(";")[0].trim(); //$NON-NLS-1$
			case "getLocation": //$NON-NLS-1$
				return location;
			case "start": //$NON-NLS-1$
				child.start();
				return null;
			case "stop": //$NON-NLS-1$
				stop();
				return null;
			case "uninstall": //$NON-NLS-1$
				stop();
				try (Stream<File> files = Files.walk(storage.toPath()).map(Path::toFile)) {
					files.sorted(Comparator.reverseOrder()).forEach(File::delete);
				}
				return null;
			case "equals": //$NON-NLS-1$
				return proxy == args[0];
			case "hashCode": //$NON-NLS-1$
				return System.identityHashCode(proxy);
			case "toString": //$NON-NLS-1$
				return location;
			default:
				try {
					return method.invoke(child, args);
				} catch (InvocationTargetException e) {
					throw e.getCause();
				}
			}
		}

		private void stop() throws BundleException, InterruptedException {
			child.stop();
			child.waitForStop(0);
			synchronized (this) {
				for (ServiceReference<?> ref : exported.keySet().toArray(new ServiceReference<?>[0]))
					exported.remove(ref).unregister();
			}
		}
	}
}
