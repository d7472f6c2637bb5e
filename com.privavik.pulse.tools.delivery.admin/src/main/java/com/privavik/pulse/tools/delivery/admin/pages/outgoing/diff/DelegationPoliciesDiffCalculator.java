/*
 * Turns two revisions of a delegation policy into a set of change entries, each pairing the policy
 * icon with a title key and a subtitle key for one aspect of the policy. getDiffs works in one of
 * two modes. When there is no second revision, it reports the title and every capability that
 * revision1 has. Otherwise, it reports an aspect only when the two revisions disagree about it.
 * The private create methods hold no state and each builds one entry, so getDiffs can call them in
 * any order.
 */
package com.privavik.pulse.tools.delivery.admin.pages.outgoing.diff;

import com.privavik.pulse.common.delivery.model.policy.DelegationPolicy;
import com.privavik.pulse.tools.delivery.admin.pages.outgoing.OutgoingChangesKeys;
import com.privavik.pulse.tools.delivery.admin.pages.policies.DelegationPoliciesKeys;

import java.util.HashSet;
import java.util.Set;

public class DelegationPoliciesDiffCalculator implements IDiffCalculator {

	/**
	 * revision1 is read in both modes. revision2 may be null, and null is what selects the
	 * initial-revision mode in getDiffs.
	 */
	private final DelegationPolicy revision1;
	private final DelegationPolicy revision2;

	public DelegationPoliciesDiffCalculator(DelegationPolicy revision1, DelegationPolicy revision2) {
		// Only revision1 is checked here because getDiffs reads it in both modes, while a null
		// revision2 is valid input meaning there is nothing to compare against.
		if (revision1 == null) {
			throw new IllegalArgumentException("revision1 cannot be null");
		}
		this.revision1 = revision1;
		this.revision2 = revision2;
	}

	@Override
	public Set<VersionedModelObjectChanges> getDiffs() {
		// A HashSet keeps no order, so callers can't rely on entries coming out in the order the
		// checks below run.
		Set<VersionedModelObjectChanges> changes = new HashSet<VersionedModelObjectChanges>();

		// With no second revision the title is always reported, and each capability only if
		// revision1 has it; for example, a policy with only branding and notifications yields
		// three entries: title, branding and notifications.
		if (initialRevision()) {
			changes.add(createTitleChange());

			if (revision1.hasSoftware()) {
				changes.add(createManageSoftwareChange());
			}

			if (revision1.hasWorkspaceTasks()) {
				changes.add(createManageWorkspaceTasksChange());
			}

			if (revision1.hasBranding()) {
				changes.add(createManageBrandingChange());
			}

			if (revision1.hasNotifications()) {
				changes.add(createManageNotificationsChange());
			}

			if (revision1.hasGroupAssignment()) {
				changes.add(createManageGroupAssignmentChange());
			}

			if (revision1.hasRelinkSecondary()) {
				changes.add(createManageRelinkSecondaryChange());
			}

			if (revision1.hasManageSnapshots()) {
				changes.add(createManageSnapshotsChange());
			}

			if (revision1.hasPromotePackages()) {
				changes.add(createManagePromotePackageChange());
			}

			if (revision1.hasInstallPrimaryPackage()) {
				changes.add(createManageInstallPrimaryPackageChange());
			}

			if (revision1.hasPromoteSecondaryPackages()) {
				changes.add(createManagePromoteSecondaryPackageChange());
			}

			if (revision1.hasControlAuthenticationLevel()) {
				changes.add(createControlAuthenticationLevelChange());
			}

		} else {
			// DiffService compares the titles null-safely, so two null titles count as unchanged,
			// while null against any string counts as a change.
			if (DiffService.areDifferent(revision1.getTitle(), revision2.getTitle())) {
				changes.add(createTitleChange());
			}

			// Each capability is compared by its has-flag alone. True in both or false in both
			// gives no entry, while a change either way, such as branding true in revision1 and
			// false in revision2, gives one entry.
			if (revision1.hasSoftware() != revision2.hasSoftware()) {
				changes.add(createManageSoftwareChange());
			}

			if (revision1.hasWorkspaceTasks() != revision2.hasWorkspaceTasks()) {
				changes.add(createManageWorkspaceTasksChange());
			}

			if (revision1.hasBranding() != revision2.hasBranding()) {
				changes.add(createManageBrandingChange());
			}

			if (revision1.hasNotifications() != revision2.hasNotifications()) {
				changes.add(createManageNotificationsChange());
			}

			if (revision1.hasGroupAssignment() != revision2.hasGroupAssignment()) {
				changes.add(createManageGroupAssignmentChange());
			}

			if (revision1.hasRelinkSecondary() != revision2.hasRelinkSecondary()) {
				changes.add(createManageRelinkSecondaryChange());
			}

			if (revision1.hasManageSnapshots() != revision2.hasManageSnapshots()) {
				changes.add(createManageSnapshotsChange());
			}

			if (revision1.hasPromotePackages() != revision2.hasPromotePackages()) {
				changes.add(createManagePromotePackageChange());
			}

			if (revision1.hasInstallPrimaryPackage() != revision2.hasInstallPrimaryPackage()) {
				changes.add(createManageInstallPrimaryPackageChange());
			}

			if (revision1.hasPromoteSecondaryPackages() != revision2.hasPromoteSecondaryPackages()) {
				changes.add(createManagePromoteSecondaryPackageChange());
			}

			// A capability must be checked in both branches and have its own create method; a
			// check left out of one branch means that mode never reports it.
			if (revision1.hasControlAuthenticationLevel() != revision2.hasControlAuthenticationLevel()) {
				changes.add(createControlAuthenticationLevelChange());
			}
		}

		return changes;
	}

	/**
	 * Every create method uses the same policy icon and differs only in its title and subtitle
	 * keys, so entries for different aspects are told apart by those keys.
	 */
	private VersionedModelObjectChanges createTitleChange() {
		return new VersionedModelObjectChanges(DelegationPoliciesKeys.POLICY_ICON, OutgoingChangesKeys.DETAILS_DELEGATION_POLICY_TITLE_TITLE,
				OutgoingChangesKeys.DETAILS_DELEGATION_POLICY_TITLE_SUBTITLE);
	}

	private VersionedModelObjectChanges createManageSoftwareChange() {
		return new VersionedModelObjectChanges(DelegationPoliciesKeys.POLICY_ICON, OutgoingChangesKeys.DETAILS_DELEGATION_POLICY_MANAGE_SOFTWARE_TITLE,
				OutgoingChangesKeys.DETAILS_DELEGATION_POLICY_MANAGE_SOFTWARE_SUBTITLE);
	}

	private VersionedModelObjectChanges createManageWorkspaceTasksChange() {
		return new VersionedModelObjectChanges(DelegationPoliciesKeys.POLICY_ICON, OutgoingChangesKeys.DETAILS_DELEGATION_POLICY_MANAGE_WORKSPACE_TASKS_TITLE,
				OutgoingChangesKeys.DETAILS_DELEGATION_POLICY_MANAGE_WORKSPACE_TASKS_SUBTITLE);
	}

	private VersionedModelObjectChanges createManageBrandingChange() {
		return new VersionedModelObjectChanges(DelegationPoliciesKeys.POLICY_ICON, OutgoingChangesKeys.DETAILS_DELEGATION_POLICY_MANAGE_BRANDING_TITLE,
				OutgoingChangesKeys.DETAILS_DELEGATION_POLICY_MANAGE_BRANDING_SUBTITLE);
	}

	private VersionedModelObjectChanges createManageNotificationsChange() {
		return new VersionedModelObjectChanges(DelegationPoliciesKeys.POLICY_ICON,
				OutgoingChangesKeys.DETAILS_DELEGATION_POLICY_MANAGE_NOTIFICATIONS_TITLE, OutgoingChangesKeys.DETAILS_DELEGATION_POLICY_MANAGE_NOTIFICATIONS_SUBTITLE);
	}

	private VersionedModelObjectChanges createManageGroupAssignmentChange() {
		return new VersionedModelObjectChanges(DelegationPoliciesKeys.POLICY_ICON,
				OutgoingChangesKeys.DETAILS_DELEGATION_POLICY_MANAGE_GROUP_ASSIGNMENT_TITLE, OutgoingChangesKeys.DETAILS_DELEGATION_POLICY_MANAGE_GROUP_ASSIGNMENT_SUBTITLE);
	}

	private VersionedModelObjectChanges createManageRelinkSecondaryChange() {
		return new VersionedModelObjectChanges(DelegationPoliciesKeys.POLICY_ICON,
				OutgoingChangesKeys.DETAILS_DELEGATION_POLICY_MANAGE_RELINK_SECONDARY_TITLE, OutgoingChangesKeys.DETAILS_DELEGATION_POLICY_MANAGE_RELINK_SECONDARY_SUBTITLE);
	}

	private VersionedModelObjectChanges createManageSnapshotsChange() {
		return new VersionedModelObjectChanges(DelegationPoliciesKeys.POLICY_ICON, OutgoingChangesKeys.DETAILS_DELEGATION_POLICY_MANAGE_SNAPSHOTS_TITLE,
				OutgoingChangesKeys.DETAILS_DELEGATION_POLICY_MANAGE_SNAPSHOTS_SUBTITLE);
	}

	private VersionedModelObjectChanges createManagePromotePackageChange() {
		return new VersionedModelObjectChanges(DelegationPoliciesKeys.POLICY_ICON, OutgoingChangesKeys.DETAILS_DELEGATION_POLICY_MANAGE_PROMOTE_PACKAGE_TITLE,
				OutgoingChangesKeys.DETAILS_DELEGATION_POLICY_MANAGE_PROMOTE_PACKAGE_SUBTITLE);
	}

	private VersionedModelObjectChanges createManageInstallPrimaryPackageChange() {
		return new VersionedModelObjectChanges(DelegationPoliciesKeys.POLICY_ICON,
				OutgoingChangesKeys.DETAILS_DELEGATION_POLICY_MANAGE_INSTALL_PRIMARY_PACKAGE_TITLE, OutgoingChangesKeys.DETAILS_DELEGATION_POLICY_MANAGE_INSTALL_PRIMARY_PACKAGE_SUBTITLE);
	}

	private VersionedModelObjectChanges createManagePromoteSecondaryPackageChange() {
		return new VersionedModelObjectChanges(DelegationPoliciesKeys.POLICY_ICON,
				OutgoingChangesKeys.DETAILS_DELEGATION_POLICY_MANAGE_PROMOTE_SECONDARY_PACKAGE_TITLE, OutgoingChangesKeys.DETAILS_DELEGATION_POLICY_MANAGE_PROMOTE_SECONDARY_PACKAGE_SUBTITLE);
	}

	private VersionedModelObjectChanges createControlAuthenticationLevelChange() {
		return new VersionedModelObjectChanges(DelegationPoliciesKeys.POLICY_ICON, OutgoingChangesKeys.DETAILS_DELEGATION_POLICY_CONTROL_AUTHENTICATIION_TITLE,
				OutgoingChangesKeys.DETAILS_DELEGATION_POLICY_CONTROL_AUTHENTICATIION_SUBTITLE);
	}

	/**
	 * True exactly when revision2 is null.
	 */
	private boolean initialRevision() {
		if (revision2 == null) {
			return true;
		}

		return false;
	}
}
