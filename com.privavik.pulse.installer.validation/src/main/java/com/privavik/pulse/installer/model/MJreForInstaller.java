/*
 * Describes a bundled JRE by path and architecture, plus the lowest acceptable system JRE version.
 * The version is stored as raw text. getMinimumSystemJreVersionSafe converts it through
 * MSystemJreVersion.fromString on every call and caches nothing, so a new string takes effect at
 * once.
 */
package com.privavik.pulse.installer.model;

public class MJreForInstaller {

	private String bundledJrePath;
	private String bundledJreArch;
	private String minimumSystemJreVersion;

	public String getBundledJrePath() {
		return bundledJrePath;
	}

	public void setBundledJrePath(String bundledJrePath) {
		this.bundledJrePath = bundledJrePath;
	}

	public String getBundledJreArch() {
		return bundledJreArch;
	}

	public void setBundledJreArch(String bundledJreArch) {
		this.bundledJreArch = bundledJreArch;
	}

	public String getMinimumSystemJreVersion() {
		return minimumSystemJreVersion;
	}

	public void setMinimumSystemJreVersion(String minimumSystemJreVersion) {
		this.minimumSystemJreVersion = minimumSystemJreVersion;
	}

	/**
	 * The minimum system JRE version, or null when it is unset or not a known version.
	 */
	public MSystemJreVersion getMinimumSystemJreVersionSafe() {
		return MSystemJreVersion.fromString(minimumSystemJreVersion);
	}
}
