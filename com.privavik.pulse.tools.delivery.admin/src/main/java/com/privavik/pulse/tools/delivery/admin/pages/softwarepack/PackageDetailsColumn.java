package com.privavik.pulse.tools.delivery.admin.pages.softwarepack;

/**
 * Columns of a pack's delivery package table. Widths are relative weights.
 */
public enum PackageDetailsColumn {

	NAME("Name", 80), BASEDON("Based On", 60), STATE("State", 50), DELEGATION("Kind", 40), USAGE("Recent Usage", 35);

	private String name;
	private int weight;

	PackageDetailsColumn(String name, int weight) {
		this.name = name;
		this.weight = weight;
	}

	public String getName() {
		return name;
	}

	public int getWeight() {
		return weight;
	}
}
