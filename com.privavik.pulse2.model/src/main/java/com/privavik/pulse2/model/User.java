package com.privavik.pulse2.model;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A user of the server, with the e-mail addresses and realm memberships the server sends.
 */
public class User {

	private int id;
	private Set<UserEmail> emails = new LinkedHashSet<UserEmail>();
	private Set<RealmMember> realms = new LinkedHashSet<RealmMember>();

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public Set<UserEmail> getEmails() {
		return emails;
	}

	public Set<RealmMember> getRealms() {
		return realms;
	}
}
