/*
 * Describes one supported Linux architecture with an optional override executable, and orders and
 * prints it by architecture.
 */
package com.privavik.pulse.installer.model;

public class MLinuxSupportedPlatform implements Comparable<MLinuxSupportedPlatform> {

	private String arch;
	private String overrideExecutable;

	public String getArch() {
		return arch;
	}

	public void setArch(String arch) {
		this.arch = arch;
	}

	public String getOverrideExecutable() {
		return overrideExecutable;
	}

	public void setOverrideExecutable(String overrideExecutable) {
		this.overrideExecutable = overrideExecutable;
	}

	/**
	 * A null arch becomes "null", so comparing platforms never throws.
	 */
	String sortKey() {
		return String.valueOf(arch);
	}

	public int compareTo(MLinuxSupportedPlatform o) {
		return sortKey().compareTo(o.sortKey());
	}

	@Override
	public String toString() {
		return sortKey();
	}

	/**
	 * Only "x86" counts as 32-bit; any other value, including null, gives false.
	 */
	public boolean is32Bit() {
		return "x86".equals(arch);
	}

	/**
	 * The environment as "osgi.os=..,osgi.ws=..,osgi.arch=..". The flag only matters on the Mac.
	 */
	public String toOSGi(boolean ppcCarbonMapped) {
		// The os and ws parts are fixed. For example, arch "x86_64" gives
		// "osgi.os=linux,osgi.ws=gtk,osgi.arch=x86_64", and a null arch ends in "null".
		return "osgi.os=linux,osgi.ws=gtk,osgi.arch=" + arch;
	}
}
