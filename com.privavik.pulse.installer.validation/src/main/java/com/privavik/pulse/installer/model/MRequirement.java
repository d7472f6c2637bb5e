package com.privavik.pulse.installer.model;

public class MRequirement implements Comparable<MRequirement> {

	private String namespace;
	private String name;
	private String range;

	public String getNamespace() {
		return namespace;
	}

	public void setNamespace(String namespace) {
		this.namespace = namespace;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getRange() {
		return range;
	}

	public void setRange(String range) {
		this.range = range;
	}

	String sortKey() {
		return String.valueOf(namespace) + "\u0001" + String.valueOf(name) + "\u0001" + String.valueOf(range);
	}

	public int compareTo(MRequirement o) {
		return sortKey().compareTo(o.sortKey());
	}

	@Override
	public String toString() {
		return sortKey();
	}
}
