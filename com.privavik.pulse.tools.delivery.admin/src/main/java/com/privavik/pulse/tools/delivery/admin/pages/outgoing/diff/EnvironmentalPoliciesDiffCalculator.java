/*
 * Compares two environmental policy revisions and returns one change entry for each area that
 * differs. Each entry is made of an icon key, a title key and a subtitle key. The areas are title,
 * launching, properties, workspace tasks, extra software and extra components. An area counts as
 * changed when exactly one side is null, or when both are set and equals reports them different;
 * two nulls count as unchanged. When the second revision is null, the title entry is always added,
 * and each other area is added only if the first revision has it set. The first revision is read
 * on every path, so it must not be null.
 */
package com.privavik.pulse.tools.delivery.admin.pages.outgoing.diff;

import com.privavik.pulse.common.delivery.model.policy.EnvironmentalPolicy;
import com.privavik.pulse.tools.delivery.admin.pages.outgoing.OutgoingChangesKeys;
import com.privavik.pulse.tools.delivery.admin.pages.policies.EnvironmentalPoliciesKeys;

import java.util.HashSet;
import java.util.Set;

/**
 * Holds both revisions fixed at construction, and each getDiffs call builds a new set from them
 * instead of caching a result.
 */
public class EnvironmentalPoliciesDiffCalculator implements IDiffCalculator {

	private final EnvironmentalPolicy revision1;
	/**
	 * May be null, which selects the branch that reports what the first revision holds without any
	 * comparison.
	 */
	private final EnvironmentalPolicy revision2;

	public EnvironmentalPoliciesDiffCalculator(
			EnvironmentalPolicy revision1,
			EnvironmentalPolicy revision2) {
		this.revision1 = revision1;
		this.revision2 = revision2;
	}

	@Override
	public Set<VersionedModelObjectChanges> getDiffs() {
		Set<VersionedModelObjectChanges> res = new HashSet<>();
		if(revision2 != null){
			// if one is not null and the other null
			if((revision1.getTitle() == null && revision2.getTitle() != null) || // if r1:null and r2:something
					(revision1.getTitle() != null && revision2.getTitle() == null)){// if r1:something and r2:null
				// Exactly one title is null, for example r1 null and r2 set, so the title is
				// reported without calling equals.
				res.add(new VersionedModelObjectChanges(EnvironmentalPoliciesKeys.POLICY_ICON, OutgoingChangesKeys.DETAILS_ACCESS_POLICY_TITLE_TITLE, OutgoingChangesKeys.DETAILS_ACCESS_POLICY_TITLE_SUBTITLE));
			}
			else if(revision1.getTitle() != null && revision2.getTitle() != null && !revision1.getTitle().equals(revision2.getTitle())){
				// Both titles are set and unequal; two null titles reach neither branch and add
				// nothing.
				res.add(new VersionedModelObjectChanges(EnvironmentalPoliciesKeys.POLICY_ICON, OutgoingChangesKeys.DETAILS_ACCESS_POLICY_TITLE_TITLE, OutgoingChangesKeys.DETAILS_ACCESS_POLICY_TITLE_SUBTITLE));
			}

			if((revision1.getLaunching() != null && revision2.getLaunching() == null) || // if r1:something and r2:null
					(revision1.getLaunching() == null && revision2.getLaunching() != null)){// if r1:null and r2:something
				// Launching uses the same one-sided null test. The else branch below checks only
				// revision1, because once this test fails both values are either null or both set.
				res.add(new VersionedModelObjectChanges(OutgoingChangesKeys.ENVIRONMENTAL_LAUNCHING_IMAGE,
						OutgoingChangesKeys.ENVIRONMENTAL_LAUNCHING_TITLE, OutgoingChangesKeys.ENVIRONMENTAL_LAUNCHING_SUBTITLE));
			}
			else if(revision1.getLaunching() != null && !revision1.getLaunching().equals(revision2.getLaunching())){
				// Example: r1 and r2 launching both set but not equal adds this entry, while both
				// null skips it because the revision1 null check fails first.
				res.add(new VersionedModelObjectChanges(OutgoingChangesKeys.ENVIRONMENTAL_LAUNCHING_IMAGE,
						OutgoingChangesKeys.ENVIRONMENTAL_LAUNCHING_TITLE, OutgoingChangesKeys.ENVIRONMENTAL_LAUNCHING_SUBTITLE));
			}

			if((revision1.getProperties() != null && revision2.getProperties() == null) || // if r1:something and r2:null
					(revision1.getProperties() == null && revision2.getProperties() != null)){// if r1:null and r2:something
				// Properties follow the same two-step rule as launching.
				res.add(new VersionedModelObjectChanges(OutgoingChangesKeys.ENVIRONMENTAL_PROPERTIES_IMAGE,
						OutgoingChangesKeys.ENVIRONMENTAL_PROPERTIES_TITLE, OutgoingChangesKeys.ENVIRONMENTAL_PROPERTIES_SUBTITLE));
			}
			else if(revision1.getProperties() != null && !revision1.getProperties().equals(revision2.getProperties())){
				res.add(new VersionedModelObjectChanges(OutgoingChangesKeys.ENVIRONMENTAL_PROPERTIES_IMAGE,
						OutgoingChangesKeys.ENVIRONMENTAL_PROPERTIES_TITLE, OutgoingChangesKeys.ENVIRONMENTAL_PROPERTIES_SUBTITLE));
			}

			if((revision1.getWorkspaceTasks() != null && revision2.getWorkspaceTasks() == null) || // if r1:something and r2:null
					(revision1.getWorkspaceTasks() == null && revision2.getWorkspaceTasks() != null)){// if r1:null and r2:something
				// Workspace tasks pair the workspace image with the delivery package workspace
				// title and subtitle keys.
				res.add(new VersionedModelObjectChanges(OutgoingChangesKeys.ENVIRONMENTAL_WORKSPACE_IMAGE,
						OutgoingChangesKeys.DETAILS_DELIVERY_PACKAGE_PACK_WORKSPACE_TITLE, OutgoingChangesKeys.DETAILS_DELIVERY_PACKAGE_PACK_WORKSPACE_SUBTITLE));
			}
			else if(revision1.getWorkspaceTasks() != null && !revision1.getWorkspaceTasks().equals(revision2.getWorkspaceTasks())){
				res.add(new VersionedModelObjectChanges(OutgoingChangesKeys.ENVIRONMENTAL_WORKSPACE_IMAGE,
						OutgoingChangesKeys.DETAILS_DELIVERY_PACKAGE_PACK_WORKSPACE_TITLE, OutgoingChangesKeys.DETAILS_DELIVERY_PACKAGE_PACK_WORKSPACE_SUBTITLE));
			}

			if((revision1.getExtraSoftware() != null && revision2.getExtraSoftware() == null) || // if r1:something and r2:null
					(revision1.getExtraSoftware() == null && revision2.getExtraSoftware() != null)){// if r1:null and r2:something
				// Extra software follows the same rule.
				res.add(new VersionedModelObjectChanges(OutgoingChangesKeys.ENVIRONMENTAL_SOFTWARE_IMAGE,
						OutgoingChangesKeys.ENVIRONMENTAL_SOFTWARE_TITLE, OutgoingChangesKeys.ENVIRONMENTAL_SOFTWARE_SUBTITLE));
			}
			else if(revision1.getExtraSoftware() != null && !revision1.getExtraSoftware().equals(revision2.getExtraSoftware())){
				res.add(new VersionedModelObjectChanges(OutgoingChangesKeys.ENVIRONMENTAL_SOFTWARE_IMAGE,
						OutgoingChangesKeys.ENVIRONMENTAL_SOFTWARE_TITLE, OutgoingChangesKeys.ENVIRONMENTAL_SOFTWARE_SUBTITLE));
			}

			// Extra components reuse the software image, title and subtitle keys, so a change here
			// yields an entry with the same keys as an extra software change.
			if((revision1.getExtraComponents() != null && revision2.getExtraComponents() == null) || // if r1:something and r2:null
					(revision1.getExtraComponents() == null && revision2.getExtraComponents() != null)){// if r1:null and r2:something
				res.add(new VersionedModelObjectChanges(OutgoingChangesKeys.ENVIRONMENTAL_SOFTWARE_IMAGE,
						OutgoingChangesKeys.ENVIRONMENTAL_SOFTWARE_TITLE, OutgoingChangesKeys.ENVIRONMENTAL_SOFTWARE_SUBTITLE));
			}
			else if(revision1.getExtraComponents() != null && !revision1.getExtraComponents().equals(revision2.getExtraComponents())){
				res.add(new VersionedModelObjectChanges(OutgoingChangesKeys.ENVIRONMENTAL_SOFTWARE_IMAGE,
						OutgoingChangesKeys.ENVIRONMENTAL_SOFTWARE_TITLE, OutgoingChangesKeys.ENVIRONMENTAL_SOFTWARE_SUBTITLE));
			}
		}
		else{//one null
			// Unlike the other areas, the title entry is added here whether or not revision1 has a
			// title.
			res.add(new VersionedModelObjectChanges(EnvironmentalPoliciesKeys.POLICY_ICON, OutgoingChangesKeys.DETAILS_ACCESS_POLICY_TITLE_TITLE, OutgoingChangesKeys.DETAILS_ACCESS_POLICY_TITLE_SUBTITLE));
			// Each remaining area is reported only when revision1 has a value, so an area that is
			// null in revision1 adds nothing.
			if(revision1.getLaunching() != null){
				res.add(new VersionedModelObjectChanges(OutgoingChangesKeys.ENVIRONMENTAL_LAUNCHING_IMAGE,
						OutgoingChangesKeys.ENVIRONMENTAL_LAUNCHING_TITLE, OutgoingChangesKeys.ENVIRONMENTAL_LAUNCHING_SUBTITLE));
			}
			if(revision1.getProperties() != null){
				res.add(new VersionedModelObjectChanges(OutgoingChangesKeys.ENVIRONMENTAL_PROPERTIES_IMAGE,
						OutgoingChangesKeys.ENVIRONMENTAL_PROPERTIES_TITLE, OutgoingChangesKeys.ENVIRONMENTAL_PROPERTIES_SUBTITLE));
			}
			if(revision1.getWorkspaceTasks() != null){
				res.add(new VersionedModelObjectChanges(OutgoingChangesKeys.ENVIRONMENTAL_WORKSPACE_IMAGE,
						OutgoingChangesKeys.DETAILS_DELIVERY_PACKAGE_PACK_WORKSPACE_TITLE, OutgoingChangesKeys.DETAILS_DELIVERY_PACKAGE_PACK_WORKSPACE_SUBTITLE));
			}
			if(revision1.getExtraSoftware() != null){
				res.add(new VersionedModelObjectChanges(OutgoingChangesKeys.ENVIRONMENTAL_SOFTWARE_IMAGE,
						OutgoingChangesKeys.ENVIRONMENTAL_SOFTWARE_TITLE, OutgoingChangesKeys.ENVIRONMENTAL_SOFTWARE_SUBTITLE));
			}
			if(revision1.getExtraComponents() != null){
				// Extra components again use the software keys, as in the comparison branch.
				res.add(new VersionedModelObjectChanges(OutgoingChangesKeys.ENVIRONMENTAL_SOFTWARE_IMAGE,
						OutgoingChangesKeys.ENVIRONMENTAL_SOFTWARE_TITLE, OutgoingChangesKeys.ENVIRONMENTAL_SOFTWARE_SUBTITLE));
			}
		}
		// Empty when every area matches.
		return res;
	}

}
