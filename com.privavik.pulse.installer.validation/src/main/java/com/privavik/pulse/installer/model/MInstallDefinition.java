/*
 * Groups what an install definition carries: a profile, an Eclipse plugin and an external lineup.
 * Each is stored as given and may be null, and nothing here ties them together or requires any one
 * of them.
 */
package com.privavik.pulse.installer.model;

public class MInstallDefinition {

	private MInstallProfile profile;
	private MInstallEclipsePlugin eclipsePlugin;
	private MLineup externalLineup;

	public MInstallProfile getProfile() {
		return profile;
	}

	public void setProfile(MInstallProfile profile) {
		this.profile = profile;
	}

	public MInstallEclipsePlugin getEclipsePlugin() {
		return eclipsePlugin;
	}

	public void setEclipsePlugin(MInstallEclipsePlugin eclipsePlugin) {
		this.eclipsePlugin = eclipsePlugin;
	}

	public MLineup getExternalLineup() {
		return externalLineup;
	}

	public void setExternalLineup(MLineup externalLineup) {
		this.externalLineup = externalLineup;
	}
}
