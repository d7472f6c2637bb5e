/*
 * Lists the operating systems a binary can be packaged for, each with a display name and an OSGi
 * os value.
 */
package com.privavik.pulse.tools.installer.model;

public enum PackagedBinaryOS {
	/**
	 * ALL has no OSGi value, so getOSGI returns null for it.
	 */
	LINUX("Linux", "linux"), MAC("Mac", "macosx"), WINDOWS("Windows", "win32"), ALL("Cross-Platform", null);
	
	//Name to display in UI
	private final String name;
	private String osgi;
	
	private PackagedBinaryOS(String name, String osgi) {
		this.name = name;
		this.osgi = osgi;
	}
	
	public String getName() {
		return this.name;
	}
	
	public String getOSGI() {
		return this.osgi;
	}

	
	
}
