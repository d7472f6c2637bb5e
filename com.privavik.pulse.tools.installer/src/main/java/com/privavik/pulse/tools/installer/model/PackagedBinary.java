/*
 * Describes one packaged binary by its name, target OS and location string, all fixed at
 * construction.
 */
package com.privavik.pulse.tools.installer.model;

public class PackagedBinary {
	
	private String name;
	private PackagedBinaryOS os;
	private String location;
	
	public PackagedBinary(String name, PackagedBinaryOS os, String location) {
		this.name = name;
		this.os = os;
		this.location = location;
	}
	
	public String getName() {
		return this.name;
	}
	
	public PackagedBinaryOS getOS() {
		return this.os;
	}
	
	/**
	 * Gives a readable label when no OS was set instead of failing on null.
	 */
	public String getOSName() {
		if( this.os == null )
			return "no OS set";
		else
			return this.os.getName();		
	}
	
	public String getLocation() {
		return this.location;
	}

}
