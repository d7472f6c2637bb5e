/*
 * Reports which of two areas of a system configuration differ between revisions, its parameters
 * and its default policies, as display entries sharing the system page image. With revision2 null,
 * revision1 is reported on its own; otherwise both areas are compared with equals.
 */
package com.privavik.pulse.tools.delivery.admin.pages.outgoing.diff;

import com.privavik.pulse.common.delivery.model.config.SystemConfiguration;
import com.privavik.pulse.installer.annotation.ImageKey;
import com.privavik.pulse.tools.delivery.admin.pages.system.SystemKeys;

import java.util.HashSet;
import java.util.Set;

public class SystemConfigurationDiffCalculator implements IDiffCalculator {

	private SystemConfiguration revision1;
	private SystemConfiguration revision2;

	public SystemConfigurationDiffCalculator(SystemConfiguration revision1, SystemConfiguration revision2) {
		this.revision1 = revision1;
		this.revision2 = revision2;
	}

	@Override
	public Set<VersionedModelObjectChanges> getDiffs() {

		ImageKey image = SystemKeys.PAGE_IMAGE;

		Set<VersionedModelObjectChanges> changes = new HashSet<VersionedModelObjectChanges>();

		// Parameters count as changed when exactly one side is null, or when both exist and are
		// unequal; null on both sides adds nothing.
		if (revision2 != null){
			if (revision1.getParameters() != null || revision2.getParameters() != null){
				if (revision1.getParameters() != null && revision2.getParameters() != null ){
					if (!revision1.getParameters().equals(revision2.getParameters())){
						changes.add(new VersionedModelObjectChanges(image, SystemKeys.COMPARE_SETTINGS_TITLE, SystemKeys.COMPARE_SETTINGS_SUBTITLE));
					}
				}else{
					changes.add(new VersionedModelObjectChanges(image, SystemKeys.COMPARE_SETTINGS_TITLE, SystemKeys.COMPARE_SETTINGS_SUBTITLE));
				}
			}
			
			if (!revision1.getDefaultPolicies().equals(revision2.getDefaultPolicies()))
				changes.add(new VersionedModelObjectChanges(image, SystemKeys.COMPARE_DEFAULTS_TITLE, SystemKeys.COMPARE_DEFAULTS_SUBTITLE));
		} else {
			// Without revision2, settings appear only for a non-empty parameter collection, while
			// defaults are always added, so at least one entry is returned.
			if (revision1.getParameters() != null && !revision1.getParameters().isEmpty()){
				changes.add(new VersionedModelObjectChanges(image, SystemKeys.COMPARE_SETTINGS_TITLE, SystemKeys.COMPARE_SETTINGS_SUBTITLE));
			}
			
			changes.add(new VersionedModelObjectChanges(image, SystemKeys.COMPARE_DEFAULTS_TITLE, SystemKeys.COMPARE_DEFAULTS_SUBTITLE));
		}

		return changes;
	}
}
