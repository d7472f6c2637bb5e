package com.privavik.pulse.common.delivery.model.pack;

import org.eclipse.osgi.service.resolver.VersionRange;

/**
 * Finds the pack versions that packages and policies depend on.
 */
public interface IPackageDependencyProvider {

	/**
	 * The highest version of the pack within the range; null when there is none.
	 */
	SoftwarePackVersion getPackVersion(String packId, VersionRange range);
}
