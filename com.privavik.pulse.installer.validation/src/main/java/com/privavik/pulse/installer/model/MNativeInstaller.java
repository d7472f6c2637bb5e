/*
 * Describes a native installer by its name, its per-platform settings and optional bundle
 * artifacts. Only bundle artifacts has a has-method; platforms are read directly and may be null.
 */
package com.privavik.pulse.installer.model;

public class MNativeInstaller {

	private String name;
	private MPlatforms platforms;
	private MBundleArtifacts bundleArtifacts;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public MPlatforms getPlatforms() {
		return platforms;
	}

	public void setPlatforms(MPlatforms platforms) {
		this.platforms = platforms;
	}

	public MBundleArtifacts getBundleArtifacts() {
		return bundleArtifacts;
	}

	public void setBundleArtifacts(MBundleArtifacts bundleArtifacts) {
		this.bundleArtifacts = bundleArtifacts;
	}

	public boolean hasBundleArtifacts() {
		return bundleArtifacts != null;
	}
}
