/*
 * An icon known by its numeric id, fixed at construction.
 */
package com.privavik.pulse2.model;

public class RealmIcon {

	private final int id;

	public RealmIcon(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}
}
