/*
 * Holds update sites in a mutable insertion-ordered set that is returned to callers as is.
 */
package com.privavik.pulse2.model;

import java.util.LinkedHashSet;
import java.util.Set;

public class RealmUpdateSiteSet {

	private Set<RealmUpdateSite> updateSites = new LinkedHashSet<RealmUpdateSite>();

	public Set<RealmUpdateSite> getUpdateSites() {
		return updateSites;
	}
}
