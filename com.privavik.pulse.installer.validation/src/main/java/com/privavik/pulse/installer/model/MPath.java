/*
 * A keyed value whose payload is a path string.
 */
package com.privavik.pulse.installer.model;

public class MPath extends MKeyedValue {

	private String path;

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}
}
