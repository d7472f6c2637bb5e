package com.privavik.pulse2.client.common;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

/**
 * Equinox with the p2, ECF and Felix SCR bundles of the test class path and the compiled classes
 * as the client common bundle (022's manifest and components): a test's Callable is loaded by
 * that bundle and called there, so the client's code finds its services as it does when it runs.
 */
public final class ClientBundleFramework {

	private ClientBundleFramework() {
	}

	/**
	 * Calls a public Callable class of the test (its constructor taking args) inside the client
	 * bundle of a new framework kept in tmp, and stops the framework.
	 */
	public static <T> T call(File tmp, Class<? extends Callable<T>> task, Object... args) throws Exception {
		Path classes = Path.of(ClientBundleFramework.class.getProtectionDomain().getCodeSource().getLocation().toURI())
				.resolveSibling("classes"); //$NON-NLS-1$
		Path client = tmp.toPath().resolve("client"); //$NON-NLS-1$
		copy(classes, client);
		copy(Path.of("com.privavik.pulse2.client.common/META-INF"), client.resolve("META-INF")); //$NON-NLS-1$ //$NON-NLS-2$
		copy(Path.of("com.privavik.pulse2.client.common/OSGI-INF"), client.resolve("OSGI-INF")); //$NON-NLS-1$ //$NON-NLS-2$
		String name = task.getName().replace('.', '/') + ".class"; //$NON-NLS-1$
		Files.createDirectories(client.resolve(name).getParent());
		Files.copy(task.getResourceAsStream("/" + name), client.resolve(name), StandardCopyOption.REPLACE_EXISTING); //$NON-NLS-1$

		Map<String, String> config = new HashMap<>();
		config.put("org.osgi.framework.storage", new File(tmp, "osgi").getPath()); //$NON-NLS-1$ //$NON-NLS-2$
		config.put("eclipse.p2.data.area", new File(tmp, "p2").toURI().toString()); //$NON-NLS-1$ //$NON-NLS-2$
		Framework framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(config);
		framework.start();
		try {
			BundleContext context = framework.getBundleContext();
			List<Bundle> bundles = new ArrayList<>();
			for (URL manifest : Collections.list(ClientBundleFramework.class.getClassLoader().getResources("META-INF/MANIFEST.MF"))) { //$NON-NLS-1$
				String jar = manifest.toString();
				if (jar.matches("jar:file:.*/(org/eclipse/(platform|ecf)|org/ow2/sat4j|org/tukaani|org/apache/felix|org/osgi)/.*") && !jar.contains("/org.eclipse.osgi/")) //$NON-NLS-1$ //$NON-NLS-2$
					bundles.add(context.installBundle("reference:" + jar.substring(4, jar.indexOf("!/")))); //$NON-NLS-1$ //$NON-NLS-2$
			}
			Bundle clientBundle = context.installBundle("reference:" + client.toUri()); //$NON-NLS-1$
			bundles.add(clientBundle);
			for (Bundle bundle : bundles) {
				try {
					bundle.start(Bundle.START_ACTIVATION_POLICY);
				} catch (BundleException e) {
					// the UI, HTTP and drop-ins bundles of the class path do not resolve here
				}
			}
			Class<?>[] types = new Class<?>[args.length];
			for (int i = 0; i < args.length; i++)
				types[i] = args[i].getClass();
			@SuppressWarnings("unchecked")
			Callable<T> run = (Callable<T>) clientBundle.loadClass(task.getName()).getConstructor(types).newInstance(args);
			return run.call();
		} finally {
			framework.stop();
			framework.waitForStop(60000);
		}
	}

	/**
	 * Copies the folder's tree into the target folder, replacing the files there; the target.
	 */
	public static Path copy(Path from, Path to) throws Exception {
		try (Stream<Path> files = Files.walk(from)) {
			for (Path file : (Iterable<Path>) files::iterator) {
				Path target = to.resolve(from.relativize(file).toString());
				if (Files.isDirectory(file))
					Files.createDirectories(target);
				else
					Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
			}
		}
		return to;
	}
}
