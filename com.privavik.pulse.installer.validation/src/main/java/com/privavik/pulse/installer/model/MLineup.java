/*
 * Describes an external lineup: a product file path, add-on capabilities and a list of artifacts.
 * The setter stores the given list itself rather than a copy, so changes made through either
 * reference are shared.
 */
package com.privavik.pulse.installer.model;

import java.util.ArrayList;

public class MLineup {

	private String productFile;
	private MAddonCapabilities addonCapabilities;
	private ArrayList<MArtifacts> artifacts;

	public String getProductFile() {
		return productFile;
	}

	public void setProductFile(String productFile) {
		this.productFile = productFile;
	}

	public MAddonCapabilities getAddonCapabilities() {
		return addonCapabilities;
	}

	public void setAddonCapabilities(MAddonCapabilities addonCapabilities) {
		this.addonCapabilities = addonCapabilities;
	}

	public ArrayList<MArtifacts> getArtifacts() {
		return artifacts;
	}

	public void setArtifacts(ArrayList<MArtifacts> artifacts) {
		this.artifacts = artifacts;
	}
}
