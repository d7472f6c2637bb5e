/*
 * Holds the source of a set of artifacts as text.
 */
package com.privavik.pulse.installer.model;

public class MArtifacts {

	private String src;

	public String getSrc() {
		return src;
	}

	public void setSrc(String src) {
		this.src = src;
	}
}
