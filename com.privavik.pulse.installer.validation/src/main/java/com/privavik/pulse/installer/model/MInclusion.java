/*
 * Pairs two optional MFlag values, catalog and properties. Each has-method only tests its field
 * for null, so callers can tell an absent flag from a present one before reading it.
 */
package com.privavik.pulse.installer.model;

public class MInclusion {

	private MFlag catalog;
	private MFlag properties;

	public MFlag getCatalog() {
		return catalog;
	}

	public void setCatalog(MFlag catalog) {
		this.catalog = catalog;
	}

	public MFlag getProperties() {
		return properties;
	}

	public void setProperties(MFlag properties) {
		this.properties = properties;
	}

	public boolean hasCatalog() {
		return catalog != null;
	}
	public boolean hasProperties() {
		return properties != null;
	}
}
