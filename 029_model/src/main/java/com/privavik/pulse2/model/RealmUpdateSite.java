package com.privavik.pulse2.model;

import com.privavik.pulse.common.delivery.model.URIValue;

/**
 * A named update site bookmark kept on the server.
 */
public class RealmUpdateSite {

	private final String name;
	private final URIValue updateSite;

	public RealmUpdateSite(String name, URIValue updateSite) {
		this.name = name;
		this.updateSite = updateSite;
	}

	public String getName() {
		return name;
	}

	public URIValue getUpdateSite() {
		return updateSite;
	}
}
