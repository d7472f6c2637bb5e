package com.privavik.pulse.installer.model;

public class MMacSupportedPlatform implements Comparable<MMacSupportedPlatform> {

	private String arch;
	private String ws;
	private String overrideExecutable;

	public String getArch() {
		return arch;
	}

	public void setArch(String arch) {
		this.arch = arch;
	}

	public String getWs() {
		return ws;
	}

	public void setWs(String ws) {
		this.ws = ws;
	}

	public String getOverrideExecutable() {
		return overrideExecutable;
	}

	public void setOverrideExecutable(String overrideExecutable) {
		this.overrideExecutable = overrideExecutable;
	}

	String sortKey() {
		return String.valueOf(arch) + "\u0001" + String.valueOf(ws);
	}

	public int compareTo(MMacSupportedPlatform o) {
		return sortKey().compareTo(o.sortKey());
	}

	@Override
	public String toString() {
		return sortKey();
	}

	public boolean is32Bit() {
		return "x86".equals(arch) || "ppc".equals(arch);
	}

	/**
	 * The environment as "osgi.os=macosx,osgi.ws=..,osgi.arch=..". When carbon is mapped to ppc, a
	 * carbon platform is given the ppc architecture.
	 */
	public String toOSGi(boolean ppcCarbonMapped) {
		String a = ppcCarbonMapped && "carbon".equals(ws) ? "ppc" : arch;
		return "osgi.os=macosx,osgi.ws=" + ws + ",osgi.arch=" + a;
	}
}
