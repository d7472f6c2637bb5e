/*
 * A member's blueprint holding its own id and its realm's id, both immutable.
 */
package com.privavik.pulse2.model;

public class RealmMemberBlueprint implements IRealmBlueprint {

	private final int id;
	private final int realmID;

	public RealmMemberBlueprint(int id, int realmID) {
		this.id = id;
		this.realmID = realmID;
	}

	public int getId() {
		return id;
	}

	public int getRealmID() {
		return realmID;
	}
}
