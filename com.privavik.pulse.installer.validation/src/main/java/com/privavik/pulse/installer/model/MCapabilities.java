/*
 * Records which capabilities are declared: network downloads, requested authentication and
 * elevation. Each is an MFlag that counts by being present, and each has method reports whether
 * its field is non-null.
 */
package com.privavik.pulse.installer.model;

public class MCapabilities {

	private MFlag networkDownloads;
	private MFlag authenticationRequested;
	private MFlag elevated;

	/**
	 * A flag that is absent is null, so this getter returns null, not false.
	 */
	public MFlag getNetworkDownloads() {
		return networkDownloads;
	}

	public void setNetworkDownloads(MFlag networkDownloads) {
		this.networkDownloads = networkDownloads;
	}

	public MFlag getAuthenticationRequested() {
		return authenticationRequested;
	}

	public void setAuthenticationRequested(MFlag authenticationRequested) {
		this.authenticationRequested = authenticationRequested;
	}

	public MFlag getElevated() {
		return elevated;
	}

	public void setElevated(MFlag elevated) {
		this.elevated = elevated;
	}

	public boolean hasNetworkDownloads() {
		return networkDownloads != null;
	}
	public boolean hasAuthenticationRequested() {
		return authenticationRequested != null;
	}
	public boolean hasElevated() {
		return elevated != null;
	}
}
