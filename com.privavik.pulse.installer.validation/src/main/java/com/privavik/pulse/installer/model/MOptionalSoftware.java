/*
 * Groups an optional software entry's categories and presets under an id, which is also what
 * entries are ordered and printed by.
 */
package com.privavik.pulse.installer.model;

import java.util.ArrayList;

public class MOptionalSoftware implements Comparable<MOptionalSoftware> {

	private String id;
	private ArrayList<MCategory> categories;
	private ArrayList<MPreset> presets;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public ArrayList<MCategory> getCategories() {
		return categories;
	}

	public void setCategories(ArrayList<MCategory> categories) {
		this.categories = categories;
	}

	public ArrayList<MPreset> getPresets() {
		return presets;
	}

	public void setPresets(ArrayList<MPreset> presets) {
		this.presets = presets;
	}

	/**
	 * A null id becomes "null". Two entries with the same id compare as 0, so a sorted set such as
	 * the one in MInstallerDefinition keeps only one of them.
	 */
	String sortKey() {
		return String.valueOf(id);
	}

	public int compareTo(MOptionalSoftware o) {
		return sortKey().compareTo(o.sortKey());
	}

	@Override
	public String toString() {
		return sortKey();
	}
}
