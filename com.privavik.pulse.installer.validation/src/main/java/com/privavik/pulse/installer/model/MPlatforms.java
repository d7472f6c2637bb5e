/*
 * Holds per-platform settings for Linux, Mac and Windows, any of which may be null. Each
 * has-method only tests its own field, so several platforms can be set at once.
 */
package com.privavik.pulse.installer.model;

public class MPlatforms {

	private MLinuxPlatform linux;
	private MMacPlatform mac;
	private MWindowsPlatform windows;

	public MLinuxPlatform getLinux() {
		return linux;
	}

	public void setLinux(MLinuxPlatform linux) {
		this.linux = linux;
	}

	public MMacPlatform getMac() {
		return mac;
	}

	public void setMac(MMacPlatform mac) {
		this.mac = mac;
	}

	public MWindowsPlatform getWindows() {
		return windows;
	}

	public void setWindows(MWindowsPlatform windows) {
		this.windows = windows;
	}

	public boolean hasLinux() {
		return linux != null;
	}
	public boolean hasMac() {
		return mac != null;
	}
	public boolean hasWindows() {
		return windows != null;
	}
}
