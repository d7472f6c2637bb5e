/*
 * Pairs a customizations flag with a sorted set of preset software. Both are stored as given and
 * are null until set.
 */
package com.privavik.pulse.installer.model;

import java.util.SortedSet;

public class MPreset {

	private MFlag customizations;
	private SortedSet<MPresetSoftware> software;

	public MFlag getCustomizations() {
		return customizations;
	}

	public void setCustomizations(MFlag customizations) {
		this.customizations = customizations;
	}

	public SortedSet<MPresetSoftware> getSoftware() {
		return software;
	}

	public void setSoftware(SortedSet<MPresetSoftware> software) {
		this.software = software;
	}
}
