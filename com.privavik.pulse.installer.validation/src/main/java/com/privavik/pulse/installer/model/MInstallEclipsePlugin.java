/*
 * Holds the supported platforms and the list of Eclipse targets for a plugin install. The setter
 * stores the caller's list itself, so later changes to that list show through the getter.
 */
package com.privavik.pulse.installer.model;

import java.util.ArrayList;

public class MInstallEclipsePlugin {

	private MSupportedPlatforms supportedPlatforms;
	private ArrayList<MEclipseTarget> eclipseTargets;

	public MSupportedPlatforms getSupportedPlatforms() {
		return supportedPlatforms;
	}

	public void setSupportedPlatforms(MSupportedPlatforms supportedPlatforms) {
		this.supportedPlatforms = supportedPlatforms;
	}

	public ArrayList<MEclipseTarget> getEclipseTargets() {
		return eclipseTargets;
	}

	public void setEclipseTargets(ArrayList<MEclipseTarget> eclipseTargets) {
		this.eclipseTargets = eclipseTargets;
	}
}
