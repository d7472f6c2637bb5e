package com.privavik.pulse.installer.context.base;

import com.privavik.pulse.installer.context.ITypedContext;
import com.privavik.pulse.installer.model.MPreset;

import java.util.Set;

/**
 * The optional software the user chose, starting from a preset.
 */
public interface ISelectedOptionalSoftwareContext extends ITypedContext {

	/**
	 * What choosing a preset does to software chosen before.
	 */
	enum ResetSoftwareOnPresetChange {
		/** the preset's software replaces the chosen software */
		FORCE,
		/** the chosen software stays when it was customized */
		KEEP_CUSTOMIZED
	}

	MPreset getPreset();

	void setPreset(MPreset preset, ResetSoftwareOnPresetChange reset);

	Set<String> getSoftwareIDs();

	void setSoftwareIDs(Set<String> ids);

	boolean isCustomized();

	void setCustomized(boolean customized);
}
