/*
 * A single include pattern, as text, for bundle artifacts.
 */
package com.privavik.pulse.installer.model;

public class MBundleArtifactsInclude {

	private String pattern;

	public String getPattern() {
		return pattern;
	}

	public void setPattern(String pattern) {
		this.pattern = pattern;
	}
}
