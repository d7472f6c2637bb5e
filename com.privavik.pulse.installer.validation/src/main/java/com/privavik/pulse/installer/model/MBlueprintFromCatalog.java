/*
 * A blueprint entry taken from a catalog: its id, a product file, an optional-software setting, a
 * primary shortcut, and sorted sets of shortcuts and software. It holds only fields with getters
 * and setters, and nothing is checked or derived.
 */
package com.privavik.pulse.installer.model;

import java.util.SortedSet;

public class MBlueprintFromCatalog {

	private String id;
	private String productFile;
	private MIncludeOptionalSoftware includeOptionalSoftware;
	private MPrimaryShortcut primaryShortcut;
	/**
	 * The sets are stored by reference, so changing the set that was passed in also changes this
	 * blueprint. Their order follows the elements' compareTo.
	 */
	private SortedSet<MShortcut> shortcuts;
	private SortedSet<MSoftware> software;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getProductFile() {
		return productFile;
	}

	public void setProductFile(String productFile) {
		this.productFile = productFile;
	}

	public MIncludeOptionalSoftware getIncludeOptionalSoftware() {
		return includeOptionalSoftware;
	}

	public void setIncludeOptionalSoftware(MIncludeOptionalSoftware includeOptionalSoftware) {
		this.includeOptionalSoftware = includeOptionalSoftware;
	}

	public MPrimaryShortcut getPrimaryShortcut() {
		return primaryShortcut;
	}

	public void setPrimaryShortcut(MPrimaryShortcut primaryShortcut) {
		this.primaryShortcut = primaryShortcut;
	}

	public SortedSet<MShortcut> getShortcuts() {
		return shortcuts;
	}

	public void setShortcuts(SortedSet<MShortcut> shortcuts) {
		this.shortcuts = shortcuts;
	}

	public SortedSet<MSoftware> getSoftware() {
		return software;
	}

	public void setSoftware(SortedSet<MSoftware> software) {
		this.software = software;
	}
}
