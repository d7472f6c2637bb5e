/*
 * Bundle activator for the delivery server. On start it can redirect console output, redirect OSGi
 * debug tracing and dump environment variables, each to the file named by its own system property.
 * It then publishes the bundle context and the singleton and sets two maynstall system properties.
 * stop clears both statics, so the static getters return null outside a started bundle.
 */
package com.privavik.pulse.server.delivery.internal;

import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse2.common.util.SortedProperties;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.logging.Level;

import org.eclipse.core.runtime.Plugin;
import org.eclipse.osgi.internal.debug.Debug;
import org.osgi.framework.BundleContext;

public class DeliveryServerActivator extends Plugin {

	/** The plug-in ID */
	public static final String PLUGIN_ID = "com.privavik.pulse.server.delivery"; //$NON-NLS-1$

	/** The shared plugin context */
	private static BundleContext context;

	/** the shared singleton instance */
	private static DeliveryServerActivator plugin;

	static BundleContext getContext() {
		return context;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.core.runtime.Plugin#start(org.osgi.framework.BundleContext)
	 */
	public void start(BundleContext bundleContext) throws Exception {
		super.start(bundleContext);
		
		// Each optional step creates missing parent directories first, truncates an existing
		// target file, and logs rather than throws on failure, so the bundle still starts.
		if(System.getProperty("console.redirect")!=null) {
			try {
				File f = new File(System.getProperty("console.redirect"));
				if(f.getParentFile()!=null) {
					f.getParentFile().mkdirs();
				}
				PrintStream ps = new PrintStream(new FileOutputStream(f));
				// Standard output and standard error share one stream, so both end up interleaved
				// in the same file.
				System.setOut(ps);
				System.setErr(ps);
				DeliveryLog.io().log(Level.WARNING, new StringBuilder("Enabled console direct to ").append(System.getProperty("console.redirect")).toString());
			} catch(Exception e) {
				DeliveryLog.io().log(Level.WARNING, "Unable to enable log redirect", e);
			}
		}
		
		if(System.getProperty("trace.redirect")!=null) {
			try {
				File f = new File(System.getProperty("trace.redirect"));
				if(f.getParentFile()!=null) {
					f.getParentFile().mkdirs();
				}
				PrintStream ps = new PrintStream(new FileOutputStream(f));
				// Replaces the OSGi debug output stream, so framework trace messages go to this
				// file.
				Debug.out = ps;
				DeliveryLog.io().log(Level.WARNING, new StringBuilder("Enabled trace direct to ").append(System.getProperty("trace.redirect")).toString());
			} catch(Exception e) {
				DeliveryLog.io().log(Level.WARNING, "Unable to enable log redirect", e);
			}
		}
		
		if(System.getProperty("environment.dump")!=null) {
			try {
				File f = new File(System.getProperty("environment.dump"));
				if(f.getParentFile()!=null) {
					f.getParentFile().mkdirs();
				}
				SortedProperties props = new SortedProperties();
				// Only process environment variables are saved here, not Java system properties.
				props.putAll(System.getenv());
				props.save(f, null);
				DeliveryLog.io().log(Level.WARNING, new StringBuilder("Saved environment to ").append(System.getProperty("environment.dump")).toString());
			} catch(Exception e) {
				DeliveryLog.io().log(Level.WARNING, "Unable to enable log redirect", e);
			}
		}
	
		DeliveryServerActivator.context = bundleContext;
		plugin = this;
		DeliveryServerActivator.context = bundleContext;
		// These properties are set for the whole JVM, after the statics are published.
		System.setProperty("maynstall.basepath", "/delivery/action/");
		System.setProperty("maynstall.rootelement", "pulse");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.core.runtime.Plugin#stop(org.osgi.framework.BundleContext)
	 */
	public void stop(BundleContext bundleContext) throws Exception {
		super.stop(bundleContext);
		// Cleared after the superclass stops, so getDefault and getContext return null from then
		// on.
		DeliveryServerActivator.context = null;
		plugin = null;
	}

	/**
	 * Returns the shared instance.
	 * 
	 * @return the shared instance
	 */
	public static DeliveryServerActivator getDefault() {
		return plugin;
	}

	public static BundleContext getBundleContext() {
		return context;
	}
	
}
