package com.privavik.pulse2.model;

/**
 * Membership of a user in a realm, with the member's favourite update sites.
 */
public class RealmMember {

	private final Realm realm;
	private final User user;
	private RealmUpdateSiteSet favoriteUpdateSites;

	public RealmMember(Realm realm, User user) {
		this.realm = realm;
		this.user = user;
	}

	public Realm getRealm() {
		return realm;
	}

	public User getUser() {
		return user;
	}

	public RealmUpdateSiteSet getFavoriteUpdateSites() {
		return favoriteUpdateSites;
	}

	public void setFavoriteUpdateSites(RealmUpdateSiteSet favoriteUpdateSites) {
		this.favoriteUpdateSites = favoriteUpdateSites;
	}
}
