package com.privavik.pulse.client.metavc;

/**
 * Told when the server starts and ends building the installers of a delivery package.
 */
public interface IPackageBuildListener {

	void packageBuildStart(String packageId);

	void packageBuildEnd(String packageId);
}
