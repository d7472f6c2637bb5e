/*
 * Gathers the settings of an install profile: the blueprint to install, how the JRE is provided,
 * the supported platforms, the profile settings and the uninstaller. Every field is a plain
 * reference that is set and read as is, with no defaults, so an unset part reads back as null.
 */
package com.privavik.pulse.installer.model;

public class MInstallProfile {

	private MInstallBlueprint blueprint;
	/**
	 * Both JRE fields may be set at once; nothing in this class makes them exclusive or picks one
	 * over the other.
	 */
	private MJreFromInstaller jreFromInstaller;
	private MFlag jreFromBlueprint;
	private MSupportedPlatforms supportedPlatforms;
	private MProfileSettings profileSettings;
	private MProfileUninstaller uninstaller;

	public MInstallBlueprint getBlueprint() {
		return blueprint;
	}

	public void setBlueprint(MInstallBlueprint blueprint) {
		this.blueprint = blueprint;
	}

	public MJreFromInstaller getJreFromInstaller() {
		return jreFromInstaller;
	}

	public void setJreFromInstaller(MJreFromInstaller jreFromInstaller) {
		this.jreFromInstaller = jreFromInstaller;
	}

	public MFlag getJreFromBlueprint() {
		return jreFromBlueprint;
	}

	public void setJreFromBlueprint(MFlag jreFromBlueprint) {
		this.jreFromBlueprint = jreFromBlueprint;
	}

	public MSupportedPlatforms getSupportedPlatforms() {
		return supportedPlatforms;
	}

	public void setSupportedPlatforms(MSupportedPlatforms supportedPlatforms) {
		this.supportedPlatforms = supportedPlatforms;
	}

	public MProfileSettings getProfileSettings() {
		return profileSettings;
	}

	public void setProfileSettings(MProfileSettings profileSettings) {
		this.profileSettings = profileSettings;
	}

	public MProfileUninstaller getUninstaller() {
		return uninstaller;
	}

	public void setUninstaller(MProfileUninstaller uninstaller) {
		this.uninstaller = uninstaller;
	}
}
