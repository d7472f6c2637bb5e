package com.privavik.pulse.common.delivery.model.pack;

import com.privavik.pulse.common.delivery.model.policy.AccessPolicy;
import com.privavik.pulse.common.delivery.model.thirdparty.ThirdPartyLibraryVersion;

import org.eclipse.osgi.service.resolver.VersionRange;

/**
 * Finds the pack and library versions that packages and policies depend on.
 */
public interface IPackageDependencyProvider {

	/**
	 * The highest version of the pack within the range; null when there is none.
	 */
	SoftwarePackVersion getPackVersion(String packId, VersionRange range);

	/**
	 * The highest version of the third-party library within the range; null when there is none.
	 */
	ThirdPartyLibraryVersion getThirdPartyLibraryVersion(String libraryId, VersionRange range);

	/**
	 * The access policy of the given id; null when there is none.
	 */
	AccessPolicy getAccessPolicy(String id);
}
