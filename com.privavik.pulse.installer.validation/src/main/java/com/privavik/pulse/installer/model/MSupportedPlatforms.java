/*
 * Supported platforms per operating system, each kept in its own sorted set. Windows entries
 * compare by architecture alone; the Linux and Mac orderings come from their own classes. Any of
 * the three sets may be null until set.
 */
package com.privavik.pulse.installer.model;

import java.util.SortedSet;

public class MSupportedPlatforms {

	private SortedSet<MLinuxSupportedPlatform> linuxPlatforms;
	private SortedSet<MMacSupportedPlatform> macPlatforms;
	private SortedSet<MWindowsSupportedPlatform> windowsPlatforms;

	public SortedSet<MLinuxSupportedPlatform> getLinuxPlatforms() {
		return linuxPlatforms;
	}

	public void setLinuxPlatforms(SortedSet<MLinuxSupportedPlatform> linuxPlatforms) {
		this.linuxPlatforms = linuxPlatforms;
	}

	public SortedSet<MMacSupportedPlatform> getMacPlatforms() {
		return macPlatforms;
	}

	public void setMacPlatforms(SortedSet<MMacSupportedPlatform> macPlatforms) {
		this.macPlatforms = macPlatforms;
	}

	public SortedSet<MWindowsSupportedPlatform> getWindowsPlatforms() {
		return windowsPlatforms;
	}

	public void setWindowsPlatforms(SortedSet<MWindowsSupportedPlatform> windowsPlatforms) {
		this.windowsPlatforms = windowsPlatforms;
	}
}
