/*
 * Builds the set of change entries between two revisions of a delivery group, each entry pairing
 * the group page image with a title key and a subtitle key for one field. With a second revision,
 * it compares name, authentication level, description, web address and logo, and adds an entry for
 * each that differs. Without one, it always adds the name, and adds the other fields only when
 * revision1 sets them to a non-default value. revision1 must be non-null, since both branches read
 * it.
 */
package com.privavik.pulse.tools.delivery.admin.pages.outgoing.diff;

import com.privavik.pulse.common.delivery.model.DeliveryAuthenticationLevel;
import com.privavik.pulse.common.delivery.model.group.DeliveryGroup;
import com.privavik.pulse.installer.annotation.ImageKey;
import com.privavik.pulse.tools.delivery.admin.pages.policies.DeliveryGroupKeys;

import java.util.HashSet;
import java.util.Set;

public class DeliveryGroupDiffCalculator implements IDiffCalculator {

	private final DeliveryGroup revision1;
	private final DeliveryGroup revision2;

	public DeliveryGroupDiffCalculator(DeliveryGroup revision1, DeliveryGroup revision2) {
		this.revision1 = revision1;
		this.revision2 = revision2;
	}
	
	@Override
	public Set<VersionedModelObjectChanges> getDiffs() {
		ImageKey key = DeliveryGroupKeys.PAGE_IMAGE;
		Set<VersionedModelObjectChanges> changes = new HashSet<VersionedModelObjectChanges>();
		
		// A null revision2 selects the initial mode in the else branch.
		if (revision2 != null) {
			// Name uses plain null checks rather than isNullOrEmpty, so null against an empty
			// string counts as a change here, while the same pair for description or web address
			// does not.
			if ((revision1.getName() == null && revision2.getName() != null) || (revision1.getName() != null && revision2.getName() == null)) {
				changes.add(new VersionedModelObjectChanges(key, DeliveryGroupKeys.COMPARE_NAME_TITLE, DeliveryGroupKeys.COMPARE_NAME_SUBTITLE));
			} else if ((revision1.getName() != null && revision2.getName() != null) && !revision1.getName().equals(revision2.getName())) {
				changes.add(new VersionedModelObjectChanges(key, DeliveryGroupKeys.COMPARE_NAME_TITLE, DeliveryGroupKeys.COMPARE_NAME_SUBTITLE));
			}
			
			// Levels are compared with != rather than equals, so they count as the same only when
			// they are the same object; null against a value counts as a change.
			if (revision1.getAuthenticationLevel() != revision2.getAuthenticationLevel()) {
				changes.add(new VersionedModelObjectChanges(key, DeliveryGroupKeys.COMPARE_REQUIRE_AUTHENTICATION_TITLE, DeliveryGroupKeys.COMPARE_REQUIRE_AUTHENTICATION_SUBTITLE));
			}
			
			// Blank values count as absent, so null against "  " gives no entry. The non-blank
			// comparison below is exact, though, so "a" against " a" does give one.
			if ((isNullOrEmpty(revision1.getDescription()) && !isNullOrEmpty(revision2.getDescription())) || (!isNullOrEmpty(revision1.getDescription()) && isNullOrEmpty(revision2.getDescription()))) {
				changes.add(new VersionedModelObjectChanges(key, DeliveryGroupKeys.COMPARE_DESCRIPTION_TITLE, DeliveryGroupKeys.COMPARE_DESCRIPTION_SUBTITLE));
			} else if (!isNullOrEmpty(revision1.getDescription()) && !isNullOrEmpty(revision2.getDescription()) && !revision1.getDescription().equals(revision2.getDescription())) {
				changes.add(new VersionedModelObjectChanges(key, DeliveryGroupKeys.COMPARE_DESCRIPTION_TITLE, DeliveryGroupKeys.COMPARE_DESCRIPTION_SUBTITLE));
			}
			
			if ((isNullOrEmpty(revision1.getWebAddress()) && !isNullOrEmpty(revision2.getWebAddress())) || (!isNullOrEmpty(revision1.getWebAddress()) && isNullOrEmpty(revision2.getWebAddress()))) {
				changes.add(new VersionedModelObjectChanges(key, DeliveryGroupKeys.COMPARE_WEB_ADDRESS_TITLE, DeliveryGroupKeys.COMPARE_WEB_ADDRESS_SUBTITLE));
			} else if (!isNullOrEmpty(revision1.getWebAddress()) && !isNullOrEmpty(revision2.getWebAddress()) && !revision1.getWebAddress().equals(revision2.getWebAddress())) {
				changes.add(new VersionedModelObjectChanges(key, DeliveryGroupKeys.COMPARE_WEB_ADDRESS_TITLE, DeliveryGroupKeys.COMPARE_WEB_ADDRESS_SUBTITLE));
			}
			
			// In this mode the logo is judged by its checksum alone, so images with equal
			// checksums give no entry.
			if ((revision1.getGroupImageChecksum() == null && revision2.getGroupImageChecksum() != null) || (revision1.getGroupImageChecksum() != null && revision2.getGroupImageChecksum() == null)) {
				changes.add(new VersionedModelObjectChanges(key, DeliveryGroupKeys.COMPARE_LOGO_TITLE, DeliveryGroupKeys.COMPARE_LOGO_SUBTITLE));
			} else if ((revision1.getGroupImageChecksum() != null && revision2.getGroupImageChecksum() != null) && !revision1.getGroupImageChecksum().equals(revision2.getGroupImageChecksum())) {
				changes.add(new VersionedModelObjectChanges(key, DeliveryGroupKeys.COMPARE_LOGO_TITLE, DeliveryGroupKeys.COMPARE_LOGO_SUBTITLE));
			}
		} else {
			changes.add(new VersionedModelObjectChanges(key, DeliveryGroupKeys.COMPARE_NAME_TITLE, DeliveryGroupKeys.COMPARE_NAME_SUBTITLE));
			
			// Reported for any level other than PUBLIC, including null.
			if (revision1.getAuthenticationLevel() != DeliveryAuthenticationLevel.PUBLIC) {
				changes.add(new VersionedModelObjectChanges(key, DeliveryGroupKeys.COMPARE_REQUIRE_AUTHENTICATION_TITLE, DeliveryGroupKeys.COMPARE_REQUIRE_AUTHENTICATION_SUBTITLE));
			}
			
			if (!isNullOrEmpty(revision1.getDescription())) {
				changes.add(new VersionedModelObjectChanges(key, DeliveryGroupKeys.COMPARE_DESCRIPTION_TITLE, DeliveryGroupKeys.COMPARE_DESCRIPTION_SUBTITLE));
			}
			
			if (!isNullOrEmpty(revision1.getWebAddress())) {
				changes.add(new VersionedModelObjectChanges(key, DeliveryGroupKeys.COMPARE_WEB_ADDRESS_TITLE, DeliveryGroupKeys.COMPARE_WEB_ADDRESS_SUBTITLE));
			}
			
			// This mode tests the image itself rather than its checksum.
			if (revision1.getGroupImage() != null) {
				changes.add(new VersionedModelObjectChanges(key, DeliveryGroupKeys.COMPARE_LOGO_TITLE, DeliveryGroupKeys.COMPARE_LOGO_SUBTITLE));
			}
		}
		
		return changes;
	}
	
	/**
	 * The trim makes whitespace-only strings count as empty; for example, "  " returns true and "
	 * x" returns false.
	 */
	private boolean isNullOrEmpty(String s) {
		if (s == null || s.trim().length() == 0) {
			return true;
		}
		
		return false;
	}

}
