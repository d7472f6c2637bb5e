/*
 * One software id within a category.
 */
package com.privavik.pulse.installer.model;

public class MCategorySoftware implements Comparable<MCategorySoftware> {

	private String id;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/**
	 * String.valueOf turns a null id into "null", so a null id sorts as that text and compareTo
	 * never throws.
	 */
	String sortKey() {
		return String.valueOf(id);
	}

	public int compareTo(MCategorySoftware o) {
		return sortKey().compareTo(o.sortKey());
	}

	@Override
	public String toString() {
		return sortKey();
	}
}
