/*
 * A realm with its id and name; getBlueprints returns the live insertion-ordered set, so changes
 * made through it change the realm.
 */
package com.privavik.pulse2.model;

import java.util.LinkedHashSet;
import java.util.Set;

public class Realm {

	private int id;
	private String name;
	private Set<RealmBlueprint> blueprints = new LinkedHashSet<RealmBlueprint>();

	public Realm(int id, String name) {
		this.id = id;
		this.name = name;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public Set<RealmBlueprint> getBlueprints() {
		return blueprints;
	}
}
