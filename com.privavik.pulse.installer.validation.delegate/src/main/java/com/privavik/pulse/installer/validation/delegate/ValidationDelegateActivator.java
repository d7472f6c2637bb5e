package com.privavik.pulse.installer.validation.delegate;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Registers the instance validator when the installer tools start this bundle in the composite
 * framework of the installer's own bundles, where nothing else is started.
 */
public class ValidationDelegateActivator implements BundleActivator {

	public void start(BundleContext context) {
		context.registerService(IInstallerInstanceValidator.class, new InstallerInstanceValidatorImpl(), null);
	}

	public void stop(BundleContext context) {
	}
}
