/*
 * A preset software entry known only by its id; it orders and prints by that id, and a null id
 * reads as "null".
 */
package com.privavik.pulse.installer.model;

public class MPresetSoftware implements Comparable<MPresetSoftware> {

	private String id;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	String sortKey() {
		return String.valueOf(id);
	}

	public int compareTo(MPresetSoftware o) {
		return sortKey().compareTo(o.sortKey());
	}

	@Override
	public String toString() {
		return sortKey();
	}
}
