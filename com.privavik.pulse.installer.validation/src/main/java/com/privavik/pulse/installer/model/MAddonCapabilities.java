/*
 * Records which of four in-product services an add-on declares. Each service is an MFlag, which
 * counts by being present, not by any value it holds. Each flag has a getter and a setter, and its
 * has method tests the field for null, so an empty flag object still means the service is
 * declared.
 */
package com.privavik.pulse.installer.model;

public class MAddonCapabilities {

	/**
	 * Null means the service is not declared.
	 */
	private MFlag inProductCommunicationsHttpClient;
	private MFlag inProductCommunicationsOakland;
	private MFlag inProductSoftwareAndWorkspaceCenter;
	private MFlag inProductUpdateServices;

	public MFlag getInProductCommunicationsHttpClient() {
		return inProductCommunicationsHttpClient;
	}

	public void setInProductCommunicationsHttpClient(MFlag inProductCommunicationsHttpClient) {
		this.inProductCommunicationsHttpClient = inProductCommunicationsHttpClient;
	}

	public MFlag getInProductCommunicationsOakland() {
		return inProductCommunicationsOakland;
	}

	public void setInProductCommunicationsOakland(MFlag inProductCommunicationsOakland) {
		this.inProductCommunicationsOakland = inProductCommunicationsOakland;
	}

	public MFlag getInProductSoftwareAndWorkspaceCenter() {
		return inProductSoftwareAndWorkspaceCenter;
	}

	public void setInProductSoftwareAndWorkspaceCenter(MFlag inProductSoftwareAndWorkspaceCenter) {
		this.inProductSoftwareAndWorkspaceCenter = inProductSoftwareAndWorkspaceCenter;
	}

	public MFlag getInProductUpdateServices() {
		return inProductUpdateServices;
	}

	public void setInProductUpdateServices(MFlag inProductUpdateServices) {
		this.inProductUpdateServices = inProductUpdateServices;
	}

	public boolean hasInProductCommunicationsHttpClient() {
		return inProductCommunicationsHttpClient != null;
	}

	public boolean hasInProductCommunicationsOakland() {
		return inProductCommunicationsOakland != null;
	}

	public boolean hasInProductSoftwareAndWorkspaceCenter() {
		return inProductSoftwareAndWorkspaceCenter != null;
	}

	public boolean hasInProductUpdateServices() {
		return inProductUpdateServices != null;
	}

	/**
	 * True when at least one of the four flags is non-null; checking stops at the first one found.
	 * With all four null, the result is false.
	 */
	public boolean hasAnyInProductService() {
		return hasInProductCommunicationsHttpClient() || hasInProductCommunicationsOakland() || hasInProductSoftwareAndWorkspaceCenter()
				|| hasInProductUpdateServices();
	}
}
