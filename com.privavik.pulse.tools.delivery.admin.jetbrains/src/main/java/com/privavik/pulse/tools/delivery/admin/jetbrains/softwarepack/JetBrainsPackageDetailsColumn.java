package com.privavik.pulse.tools.delivery.admin.jetbrains.softwarepack;

/**
 * Columns of the JetBrains delivery package table. Widths are relative weights.
 */
public enum JetBrainsPackageDetailsColumn {

	NAME("Name", 80), BASEDON("Based On", 60), STATE("State", 50), USAGE("Recent Usage", 35);

	private String name;
	private int weight;

	JetBrainsPackageDetailsColumn(String name, int weight) {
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
