/*
 * Holds a single target string with a plain getter and setter.
 */
package com.privavik.pulse.installer.model;

public class MIncludePluginRequirements {

	private String target;

	public String getTarget() {
		return target;
	}

	public void setTarget(String target) {
		this.target = target;
	}
}
