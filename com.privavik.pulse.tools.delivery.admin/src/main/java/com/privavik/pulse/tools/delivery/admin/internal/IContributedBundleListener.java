/*
 * Callback pair: one call after contributed bundles start, one before they stop.
 */
package com.privavik.pulse.tools.delivery.admin.internal;

import java.util.List;

import org.osgi.framework.Bundle;

public interface IContributedBundleListener {
	
	void bundlesStarted(List<Bundle> bundles);

	void bundlesStopping(List<Bundle> bundles);
	
}
