/*
 * Holds the software to install as a sorted set, keeping the very set the setter receives.
 */
package com.privavik.pulse.installer.model;

import java.util.SortedSet;

public class MPluginFromInstaller {

	private SortedSet<MSoftware> software;

	public SortedSet<MSoftware> getSoftware() {
		return software;
	}

	public void setSoftware(SortedSet<MSoftware> software) {
		this.software = software;
	}
}
