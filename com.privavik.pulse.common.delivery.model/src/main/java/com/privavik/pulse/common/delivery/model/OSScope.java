package com.privavik.pulse.common.delivery.model;

import javax.xml.bind.annotation.XmlEnum;

/**
 * The operating systems a setting applies to.
 */
@XmlEnum
public enum OSScope {
	ALL(null, "All"), WINDOWS("win32", "Windows"), MAC("macosx", "Mac OS X"), LINUX("linux", "Linux");

	private final String os;
	private final String name;

	private OSScope(String os, String name) {
		this.os = os;
		this.name = name;
	}

	/**
	 * The Eclipse os value of the scope ("win32", "macosx", "linux"); null for ALL.
	 */
	public String getOs() {
		return os;
	}

	public String getName() {
		return name;
	}
}
