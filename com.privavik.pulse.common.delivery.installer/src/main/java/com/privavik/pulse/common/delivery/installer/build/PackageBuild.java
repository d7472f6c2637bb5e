/*
 * Records one build on top of its resolution; package and build context come from the resolution,
 * so both share the work folder, while statuses and listeners belong to the build alone.
 */
package com.privavik.pulse.common.delivery.installer.build;

import com.privavik.pulse.common.delivery.installer.PackageActivityResult;
import com.privavik.pulse.common.delivery.installer.resolve.PackageResolution;
import com.privavik.pulse.tools.installer.model.BuildResult;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The build of a resolved package: the installers built, one result per target.
 */
public class PackageBuild extends PackageActivityResult {

	private final PackageResolution resolution;
	/**
	 * Keeps insertion order; PackageBuildService adds installer results here directly through the
	 * getter.
	 */
	private final Set<BuildResult> buildResults = new LinkedHashSet<BuildResult>();

	public PackageBuild(PackageResolution resolution) {
		super(resolution.getDeliveryPackage(), resolution.getBuildContext());
		this.resolution = resolution;
	}

	public PackageResolution getResolution() {
		return resolution;
	}

	public Set<BuildResult> getBuildResults() {
		return buildResults;
	}
}
