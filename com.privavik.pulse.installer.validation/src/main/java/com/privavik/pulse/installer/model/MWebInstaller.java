/*
 * A web installer described only by its name.
 */
package com.privavik.pulse.installer.model;

public class MWebInstaller {

	private String name;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
