/*
 * Lists the update sites a blueprint is hosted at, kept in a sorted set.
 */
package com.privavik.pulse.installer.model;

import java.util.SortedSet;

public class MHostedAt {

	private SortedSet<MUpdateSite> updateSites;

	public SortedSet<MUpdateSite> getUpdateSites() {
		return updateSites;
	}

	public void setUpdateSites(SortedSet<MUpdateSite> updateSites) {
		this.updateSites = updateSites;
	}
}
