/*
 * Pairs a path with a mode string for a chmod step; neither is checked or parsed.
 */
package com.privavik.pulse.installer.model;

public class MFootprintContentsChmod {

	private String path;
	private String mode;

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getMode() {
		return mode;
	}

	public void setMode(String mode) {
		this.mode = mode;
	}
}
