/*
 * Tracks the chosen preset and software IDs. A customized flag decides whether a later preset
 * change may overwrite the user's own selection.
 */
package com.privavik.pulse.installer.context.base;

import com.privavik.pulse.installer.context.TypedContext;
import com.privavik.pulse.installer.model.MPreset;
import com.privavik.pulse.installer.model.MPresetSoftware;

import java.util.Set;
import java.util.TreeSet;

public class SelectedOptionalSoftwareContextImpl extends TypedContext implements ISelectedOptionalSoftwareContext {

	private MPreset preset;
	private Set<String> softwareIDs = new TreeSet<String>();
	private boolean customized;

	public MPreset getPreset() {
		return preset;
	}

	public void setPreset(MPreset preset, ResetSoftwareOnPresetChange reset) {
		this.preset = preset;
		// With KEEP_CUSTOMIZED and a customized selection, only the preset changes; otherwise the
		// IDs are rebuilt in sorted order from the preset and the flag is cleared.
		if (reset == ResetSoftwareOnPresetChange.FORCE || !customized) {
			softwareIDs = new TreeSet<String>();
			if (preset != null && preset.getSoftware() != null) {
				for (MPresetSoftware software : preset.getSoftware()) {
					softwareIDs.add(software.getId());
				}
			}
			customized = false;
		}
	}

	public Set<String> getSoftwareIDs() {
		return softwareIDs;
	}

	/**
	 * The given set is stored as passed, and the selection always becomes customized.
	 */
	public void setSoftwareIDs(Set<String> ids) {
		this.softwareIDs = ids;
		this.customized = true;
	}

	public boolean isCustomized() {
		return customized;
	}

	public void setCustomized(boolean customized) {
		this.customized = customized;
	}
}
