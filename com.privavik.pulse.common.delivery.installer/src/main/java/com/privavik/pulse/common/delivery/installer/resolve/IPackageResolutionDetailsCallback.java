package com.privavik.pulse.common.delivery.installer.resolve;

import com.privavik.pulse.common.delivery.installer.TargetPackageArchitectures;

/**
 * Told, platform by platform, how a package's resolution went.
 */
public interface IPackageResolutionDetailsCallback {

	/**
	 * True to stop at the first platform that fails.
	 */
	boolean shouldStopOnError();

	void addResolvedTargetPackageArchitectures(TargetPackageArchitectures arch);

	void addFailedTargetPackageArchitectures(TargetPackageArchitectures arch);
}
