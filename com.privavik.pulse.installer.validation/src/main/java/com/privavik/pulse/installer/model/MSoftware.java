package com.privavik.pulse.installer.model;

import java.util.SortedSet;

public class MSoftware implements Comparable<MSoftware> {

	private String inclusion;
	private SortedSet<MRequirement> requirements;
	private SortedSet<MUpdateSite> updateSites;

	public String getInclusion() {
		return inclusion;
	}

	public void setInclusion(String inclusion) {
		this.inclusion = inclusion;
	}

	public SortedSet<MRequirement> getRequirements() {
		return requirements;
	}

	public void setRequirements(SortedSet<MRequirement> requirements) {
		this.requirements = requirements;
	}

	public SortedSet<MUpdateSite> getUpdateSites() {
		return updateSites;
	}

	public void setUpdateSites(SortedSet<MUpdateSite> updateSites) {
		this.updateSites = updateSites;
	}

	String sortKey() {
		return String.valueOf(inclusion) + "\u0001" + String.valueOf(requirements) + "\u0001" + String.valueOf(updateSites);
	}

	public int compareTo(MSoftware o) {
		return sortKey().compareTo(o.sortKey());
	}

	@Override
	public String toString() {
		return sortKey();
	}
}
