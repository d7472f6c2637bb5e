/*
 * Lists a category's software ids in a set sorted by MCategorySoftware order.
 */
package com.privavik.pulse.installer.model;

import java.util.SortedSet;

public class MCategory {

	private SortedSet<MCategorySoftware> software;

	public SortedSet<MCategorySoftware> getSoftware() {
		return software;
	}

	public void setSoftware(SortedSet<MCategorySoftware> software) {
		this.software = software;
	}
}
