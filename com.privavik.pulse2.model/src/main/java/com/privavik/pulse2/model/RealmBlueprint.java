package com.privavik.pulse2.model;

public class RealmBlueprint implements IRealmBlueprint {

	private final int id;
	private final int realmID;
	private String catalogID;

	public RealmBlueprint(int id, int realmID) {
		this.id = id;
		this.realmID = realmID;
	}

	public int getId() {
		return id;
	}

	public int getRealmID() {
		return realmID;
	}

	/**
	 * @return the id of the blueprint within the realm's catalog, or null
	 */
	public String getCatalogID() {
		return catalogID;
	}

	public void setCatalogID(String catalogID) {
		this.catalogID = catalogID;
	}
}
