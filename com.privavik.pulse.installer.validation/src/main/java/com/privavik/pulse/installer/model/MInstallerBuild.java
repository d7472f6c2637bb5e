/*
 * Bundles a build's inclusion flags, capabilities and branding. Only inclusion has a has-method.
 * Capabilities and branding are read directly and may be null, so callers must check them.
 */
package com.privavik.pulse.installer.model;

public class MInstallerBuild {

	private MInclusion inclusion;
	private MCapabilities capabilities;
	private MInstallerBranding branding;

	public MInclusion getInclusion() {
		return inclusion;
	}

	public void setInclusion(MInclusion inclusion) {
		this.inclusion = inclusion;
	}

	public MCapabilities getCapabilities() {
		return capabilities;
	}

	public void setCapabilities(MCapabilities capabilities) {
		this.capabilities = capabilities;
	}

	public MInstallerBranding getBranding() {
		return branding;
	}

	public void setBranding(MInstallerBranding branding) {
		this.branding = branding;
	}

	public boolean hasInclusion() {
		return inclusion != null;
	}
}
