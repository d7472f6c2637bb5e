package com.privavik.pulse2.model;

/**
 * A named update site bookmark kept on the server.
 */
public class RealmUpdateSite {

	private final String name;
	private final SiteLocation updateSite;

	public RealmUpdateSite(String name, SiteLocation updateSite) {
		this.name = name;
		this.updateSite = updateSite;
	}

	public String getName() {
		return name;
	}

	public SiteLocation getUpdateSite() {
		return updateSite;
	}
}
