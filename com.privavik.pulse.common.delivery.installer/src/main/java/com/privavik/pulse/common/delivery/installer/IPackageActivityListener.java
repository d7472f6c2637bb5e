package com.privavik.pulse.common.delivery.installer;

/**
 * Told when a resolution, build or install of a package has finished.
 */
public interface IPackageActivityListener {

	void activityComplete();
}
