package com.privavik.pulse2.client.common.eclipseaccess;

import java.io.File;
import java.io.IOException;
import java.net.URI;

import org.eclipse.equinox.frameworkadmin.BundleInfo;
import org.eclipse.equinox.internal.simpleconfigurator.manipulator.SimpleConfiguratorManipulatorImpl;

/**
 * The simple configurator manipulator, writing bundles.info with absolute bundle locations so the
 * configuration also works from a shared bundle pool.
 */
@SuppressWarnings("restriction")
public class SimpleConfiguratorManipulatorUsingAbsolutePathsWrapper extends SimpleConfiguratorManipulatorImpl {

	@Override
	public void saveConfiguration(BundleInfo[] configuration, File outputFile, URI installArea) throws IOException {
		super.saveConfiguration(configuration, outputFile, null);
	}
}
