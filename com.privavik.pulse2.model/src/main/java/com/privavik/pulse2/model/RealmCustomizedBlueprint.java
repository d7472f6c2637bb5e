/*
 * A customized blueprint identified by its own id and the id of its realm, both fixed at
 * construction.
 */
package com.privavik.pulse2.model;

public class RealmCustomizedBlueprint implements IRealmBlueprint {

	private final int id;
	private final int realmID;

	public RealmCustomizedBlueprint(int id, int realmID) {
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
