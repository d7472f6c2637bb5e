package com.privavik.pulse.tools.delivery.admin.delegation;

/**
 * Columns of the principal delivery package table. Widths are relative weights.
 */
public enum PrincipalPackageDetailsColumn {

	NAME("Name", 80), BASEDON("Based On", 60), SECONDARY_COUNT("Secondaries", 30), STATE("State", 50), POLICY("Delegation Policy", 60);

	private String name;
	private int weight;

	PrincipalPackageDetailsColumn(String name, int weight) {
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
