/*
 * A named shortcut that compares and prints by name only, so two shortcuts with the same name
 * compare equal.
 */
package com.privavik.pulse.installer.model;

public class MShortcut extends MPrimaryShortcut implements Comparable<MShortcut> {

	private String name;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	String sortKey() {
		return String.valueOf(name);
	}

	public int compareTo(MShortcut o) {
		return sortKey().compareTo(o.sortKey());
	}

	@Override
	public String toString() {
		return sortKey();
	}
}
