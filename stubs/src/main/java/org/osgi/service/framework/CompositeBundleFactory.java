/* Small stand-in for the OSGi composite-bundle draft API (org.osgi.service.framework), which current Equinox no longer exports; written from its callers in this repository. */
package org.osgi.service.framework;

import java.util.Map;

import org.osgi.framework.BundleException;

/** The framework service that installs composite bundles. */
public interface CompositeBundleFactory {

	CompositeBundle installCompositeBundle(Map configuration, String location, Map compositeManifest) throws BundleException;
}
