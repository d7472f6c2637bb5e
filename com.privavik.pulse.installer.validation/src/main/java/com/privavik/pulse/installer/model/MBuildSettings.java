/*
 * Groups the settings a build uses: a resource root path, the settings for signing Windows
 * executables, and the settings for signing bundles. Each is null when not given.
 */
package com.privavik.pulse.installer.model;

public class MBuildSettings {

	private MPath resourceRoot;
	private MExeSigning exeSigning;
	private MBundleSigning bundleSigning;

	public MPath getResourceRoot() {
		return resourceRoot;
	}

	public void setResourceRoot(MPath resourceRoot) {
		this.resourceRoot = resourceRoot;
	}

	public MExeSigning getExeSigning() {
		return exeSigning;
	}

	public void setExeSigning(MExeSigning exeSigning) {
		this.exeSigning = exeSigning;
	}

	public MBundleSigning getBundleSigning() {
		return bundleSigning;
	}

	public void setBundleSigning(MBundleSigning bundleSigning) {
		this.bundleSigning = bundleSigning;
	}
}
