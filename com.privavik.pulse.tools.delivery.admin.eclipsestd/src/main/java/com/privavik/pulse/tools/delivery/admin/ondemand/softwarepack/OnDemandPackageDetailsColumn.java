package com.privavik.pulse.tools.delivery.admin.ondemand.softwarepack;

/**
 * Columns of the on-demand delivery package table. Widths are relative weights.
 */
public enum OnDemandPackageDetailsColumn {

	NAME("Name", 80), TARGETS("Targets", 60), STATE("State", 50), USAGE("Recent Usage", 35);

	private String name;
	private int weight;

	OnDemandPackageDetailsColumn(String name, int weight) {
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
