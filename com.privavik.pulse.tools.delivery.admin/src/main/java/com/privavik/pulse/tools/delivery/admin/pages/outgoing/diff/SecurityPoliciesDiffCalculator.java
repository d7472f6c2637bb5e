/*
 * Works out which parts of a security policy differ between two revisions and turns each differing
 * part into a display entry. Each entry carries the policy icon and a title and subtitle text key.
 * getDiffs takes one of two paths. When revision2 is null, revision1 is reported on its own and
 * entries are added for every part it has. Otherwise a private predicate compares each part of the
 * two revisions, and a matching create...Change factory builds the entry for each part that
 * differs. Both fields are set once in the constructor and read by every predicate.
 */
package com.privavik.pulse.tools.delivery.admin.pages.outgoing.diff;

import com.privavik.pulse.common.delivery.model.policy.SecurityPolicy;
import com.privavik.pulse.common.delivery.model.policy.SecurityPolicyAllowDelayed;
import com.privavik.pulse.common.delivery.model.policy.SecurityPolicyAllowFromSites;
import com.privavik.pulse.common.delivery.model.policy.SecurityPolicyEndUserFromSite;
import com.privavik.pulse.common.delivery.model.policy.SecurityPolicyOnExpiration;
import com.privavik.pulse.common.delivery.model.policy.SecurityPolicyOnUpdate;
import com.privavik.pulse.common.delivery.model.policy.UpdateFrequency;
import com.privavik.pulse.tools.delivery.admin.pages.outgoing.OutgoingChangesKeys;
import com.privavik.pulse.tools.delivery.admin.pages.policies.SecurityPoliciesKeys;

import java.util.HashSet;
import java.util.Set;

public class SecurityPoliciesDiffCalculator implements IDiffCalculator{
	/**
	 * Revision whose contents are reported; the constructor rejects null, so every predicate can
	 * dereference it without a check.
	 */
	private final SecurityPolicy revision1;
	/**
	 * May be null, which selects the path in getDiffs that reports revision1 without comparing
	 * (see initialRevision).
	 */
	private final SecurityPolicy revision2;

	public SecurityPoliciesDiffCalculator(SecurityPolicy revision1, SecurityPolicy revision2) {
		// Only revision1 is checked; a null revision2 is accepted on purpose and drives getDiffs.
		if (revision1 == null)
			throw new IllegalArgumentException("revision1 cannot be null");
		this.revision1 = revision1;
		this.revision2 = revision2;
	}

	/**
	 * Builds a new set on every call; an empty set means no compared part differs between the
	 * revisions.
	 */
	@Override
	public Set<VersionedModelObjectChanges> getDiffs() {
		Set<VersionedModelObjectChanges> changes = new HashSet<VersionedModelObjectChanges>();
		// With no second revision, six entries are always added: title, on-expiration, end-user
		// changes, advanced updates dialog, update check and delayed updates. The others are added
		// only for parts revision1 actually has, so a policy with every optional flag off yields
		// exactly six entries.
		if (initialRevision()) {
			changes.add(createTitleChange());
			changes.add(createOnExpirationChange());
			changes.add(createEndUserChangesChange());
			changes.add(createAdvancedUpdatesDialogChange());
			changes.add(createUpdateCheckChange());
			// Both getters are tested because allowed sites exist only inside an end-user block,
			// and either level may be missing.
			if (revision1.getEndUserFromSite() != null && revision1.getEndUserFromSite().getAllowFromSites() != null) {
				changes.add(createAllowedSitesChange());
			}
			if (revision1.hasFromNonSecure())
				changes.add(createNonSecureMarketplacesChange());
			
			if (revision1.hasEndUserChangeBaseLineup()) {
				changes.add(createEndUserChangeBaseLineupChange());
			}
			
			if (revision1.hasEndUserFromDropins()) {
				changes.add(createEndUserFromDropinsChange());
			}
			
			if (revision1.hasForceRestart()) {
				changes.add(createForceRestartChange());
			}
			
			if (revision1.hasForceUpToDate()) {
				changes.add(createForceUpToDateChange());
			}
			
			if (revision1.hasSupportEnabled()) {
				changes.add(createSupportChange());
			}
						
			changes.add(createDelayedUpdatesChange());
			
		} else {
			// Each predicate below is independent, so one edit can add several entries. For
			// example, going from an allow-from-sites list to none marks both end-user changes and
			// allowed sites.
			if (DiffService.areDifferent(revision1.getTitle(), revision2.getTitle()))
				changes.add(createTitleChange());
			if (onExpirationChanged())
				changes.add(createOnExpirationChange());
			if (endUserChangesChanged())
				changes.add(createEndUserChangesChange());
			if (advancedUpdatesDialogChanged())
				changes.add(createAdvancedUpdatesDialogChange());
			if (updateCheckChanged())
				changes.add(createUpdateCheckChange());
			if (allowedSitesChanged())
				changes.add(createAllowedSitesChange());
			if (delayedUpdatesChanged())
				changes.add(createDelayedUpdatesChange());
			if (nonSecureMarketplacesChange())
				changes.add(createNonSecureMarketplacesChange());
			if (endUserChangeBaseLineupChanged())
				changes.add(createEndUserChangeBaseLineupChange());
			if (endUserFromDropinsChanged())
				changes.add(createEndUserFromDropinsChange());	
			if (forceUpToDateChanged())
				changes.add(createForceUpToDateChange());
			if (forceRestartChanged())
				changes.add(createForceRestartChange());
			if (enableSupportChanged())
				changes.add(createSupportChange());
		}
		return changes;
	}
	
	/**
	 * Boolean flags are compared with exclusive or: true ^ false and false ^ true give true
	 * (changed), while true ^ true and false ^ false give false. The other has/has predicates work
	 * the same way.
	 */
	private boolean enableSupportChanged(){
		return revision1.hasSupportEnabled() ^ revision2.hasSupportEnabled();
	}
	
	private boolean endUserFromDropinsChanged(){
		return revision1.hasEndUserFromDropins() ^ revision2.hasEndUserFromDropins();
	}
	
	private boolean endUserChangeBaseLineupChanged() {
		return revision1.hasEndUserChangeBaseLineup() ^ revision2.hasEndUserChangeBaseLineup();
	}

	/**
	 * Missing in both counts as unchanged and missing in just one counts as changed. Only when
	 * both blocks exist are the allow-use and deny-use values compared through DiffService.
	 */
	private boolean onExpirationChanged() {
		SecurityPolicyOnExpiration onExpirationRevision1 = revision1.getOnExpiration();
		SecurityPolicyOnExpiration onExpirationRevision2 = revision2.getOnExpiration();

		if (onExpirationRevision1 == null) {
			if (onExpirationRevision2 != null) {
				return true;
			}

			return false;
		} else if (onExpirationRevision2 == null) {
			return true;
		}

		if (DiffService.areDifferent(onExpirationRevision1.getAllowUse(), onExpirationRevision2.getAllowUse()))
			return true;
		if (DiffService.areDifferent(onExpirationRevision1.getDenyUse(), onExpirationRevision2.getDenyUse()))
			return true;
		
		return false;
	}
	
	/**
	 * Same null handling as onExpirationChanged, after which the frequencies are compared with
	 * equals, so the result follows UpdateFrequency's own equality.
	 */
	private boolean updateCheckChanged() {
		UpdateFrequency updateFrequencyRevision1 = revision1.getUpdateFrequency();
		UpdateFrequency updateFrequencyRevision2 = revision2.getUpdateFrequency();

		if (updateFrequencyRevision1 == null) {
			if (updateFrequencyRevision2 != null) {
				return true;
			}

			return false;
		} else if (updateFrequencyRevision2 == null) {
			return true;
		}

		if (!updateFrequencyRevision1.equals(updateFrequencyRevision2))
			return true;

		return false;
	}
	
	private boolean forceUpToDateChanged() {
		return revision1.hasForceUpToDate() ^ revision2.hasForceUpToDate();
	}

	private boolean forceRestartChanged() {
		return revision1.hasForceRestart() ^ revision2.hasForceRestart();
	}
	
	/**
	 * Covers whether the end-user block exists, its none and allow-all values, and whether an
	 * allow-from-sites list is present, but not what the list holds.
	 */
	private boolean endUserChangesChanged() {
		SecurityPolicyEndUserFromSite endUserFromSiteRevision1 = revision1.getEndUserFromSite();
		SecurityPolicyEndUserFromSite endUserFromSiteRevision2 = revision2.getEndUserFromSite();

		if (endUserFromSiteRevision1 == null) {
			if (endUserFromSiteRevision2 != null) {
				return true;
			}

			return false;
		} else if (endUserFromSiteRevision2 == null) {
			return true;
		}

		if (DiffService.areDifferent(endUserFromSiteRevision1.getNone(), endUserFromSiteRevision2.getNone()))
			return true;
		if (DiffService.areDifferent(endUserFromSiteRevision1.getAllowAll(), endUserFromSiteRevision2.getAllowAll()))
			return true;

		// Example: revision1 has a list and revision2 has none gives true; both having lists gives
		// false whatever they contain.
		SecurityPolicyAllowFromSites allowFromSitesRevision1 = endUserFromSiteRevision1.getAllowFromSites();
		SecurityPolicyAllowFromSites allowFromSitesRevision2 = endUserFromSiteRevision2.getAllowFromSites();
		if (allowFromSitesRevision1 == null) {
			if (allowFromSitesRevision2 != null) {
				return true;
			}

			return false;
		} else if (allowFromSitesRevision2 == null) {
			return true;
		}

		// differences in the site lists themselves are reported by allowedSitesChanged()
		return false;
	}
	
	private boolean advancedUpdatesDialogChanged() {
		return revision1.hasAdvancedUpdatesDialog() ^ revision2.hasAdvancedUpdatesDialog();
	}
	
	/**
	 * A missing end-user block on either side returns false here, since endUserChangesChanged
	 * already reports that case. When both blocks exist, the lists are checked for presence and
	 * then compared with equals.
	 */
	private boolean allowedSitesChanged() {
		SecurityPolicyEndUserFromSite endUserFromSiteRevision1 = revision1.getEndUserFromSite();
		SecurityPolicyEndUserFromSite endUserFromSiteRevision2 = revision2.getEndUserFromSite();

		if (endUserFromSiteRevision1 == null || endUserFromSiteRevision2 == null){
			return false;
		}
		
		SecurityPolicyAllowFromSites allowFromSitesRevision1 = endUserFromSiteRevision1.getAllowFromSites();
		SecurityPolicyAllowFromSites allowFromSitesRevision2 = endUserFromSiteRevision2.getAllowFromSites();
		
		if (allowFromSitesRevision1 == null) {
			if (allowFromSitesRevision2 != null) {
				return true;
			}

			return false;
		} else if (allowFromSitesRevision2 == null) {
			return true;
		}

		return !allowFromSitesRevision1.equals(allowFromSitesRevision2);
	}
	
	/**
	 * Compares whether the on-update block exists and its immediate and as-desired values. For
	 * allow-delayed, only whether the block exists is checked, so two allow-delayed blocks with
	 * different contents still give false.
	 */
	private boolean delayedUpdatesChanged() {
		SecurityPolicyOnUpdate onUpdateRevision1 = revision1.getOnUpdate();
		SecurityPolicyOnUpdate onUpdateRevision2 = revision2.getOnUpdate();
		
		if (onUpdateRevision1 == null) {
			if (onUpdateRevision2 != null) {
				return true;
			}

			return false;
		} else if (onUpdateRevision2 == null) {
			return true;
		}

		if (DiffService.areDifferent(onUpdateRevision1.getImmediate(), onUpdateRevision2.getImmediate()))
			return true;
		if (DiffService.areDifferent(onUpdateRevision1.getAsDesired(), onUpdateRevision2.getAsDesired()))
			return true;
		
		SecurityPolicyAllowDelayed allowDelayedRevision1 = onUpdateRevision1.getAllowDelayed();
		SecurityPolicyAllowDelayed allowDelayedRevision2 = onUpdateRevision2.getAllowDelayed();
		
		if (allowDelayedRevision1 == null) {
			if (allowDelayedRevision2 != null) {
				return true;
			}
			
			return false;
		} else if (allowDelayedRevision2 == null) {
			return true;
		}
		
		return false;
	}
	
	private boolean nonSecureMarketplacesChange(){
		return revision1.hasFromNonSecure() ^ revision2.hasFromNonSecure();
	}

	/**
	 * Each factory below builds a fresh entry pairing the shared policy icon with the title and
	 * subtitle keys for one policy part; getDiffs calls each one from the matching predicate or
	 * flag check.
	 */
	private VersionedModelObjectChanges createTitleChange() {
		return new VersionedModelObjectChanges(SecurityPoliciesKeys.POLICY_ICON, OutgoingChangesKeys.DETAILS_SECURITY_POLICY_TITLE_TITLE,
				OutgoingChangesKeys.DETAILS_SECURITY_POLICY_TITLE_SUBTITLE);
	}

	private VersionedModelObjectChanges createOnExpirationChange() {
		return new VersionedModelObjectChanges(SecurityPoliciesKeys.POLICY_ICON,
				OutgoingChangesKeys.DETAILS_SECURITY_POLICY_ON_EXPIRATION_TITLE, OutgoingChangesKeys.DETAILS_SECURITY_POLICY_ON_EXPIRATION_SUBTITLE);
	}
	
	private VersionedModelObjectChanges createEndUserChangesChange() {
		return new VersionedModelObjectChanges(SecurityPoliciesKeys.POLICY_ICON, OutgoingChangesKeys.DETAILS_SECURITY_POLICY_USER_CHANGES_TITLE,
				OutgoingChangesKeys.DETAILS_SECURITY_POLICY_USER_CHANGES_SUBTITLE);
	}
	
	private VersionedModelObjectChanges createAdvancedUpdatesDialogChange() {
		return new VersionedModelObjectChanges(SecurityPoliciesKeys.POLICY_ICON, OutgoingChangesKeys.DETAILS_SECURITY_POLICY_ADVANCED_UPDATES_CHANGE_TITLE,
				OutgoingChangesKeys.DETAILS_SECURITY_POLICY_ADVANCED_UPDATES_CHANGES_SUBTITLE);
	}
	
	private VersionedModelObjectChanges createAllowedSitesChange() {
		return new VersionedModelObjectChanges(SecurityPoliciesKeys.POLICY_ICON, OutgoingChangesKeys.DETAILS_SECURITY_POLICY_ALLOWED_SITES_TITLE,
				OutgoingChangesKeys.DETAILS_SECURITY_POLICY_ALLOWED_SITES_SUBTITLE);
	}
	
	private VersionedModelObjectChanges createDelayedUpdatesChange() {
		return new VersionedModelObjectChanges(SecurityPoliciesKeys.POLICY_ICON, OutgoingChangesKeys.DETAILS_SECURITY_POLICY_DELAYED_UPDATES_TITLE,
				OutgoingChangesKeys.DETAILS_SECURITY_POLICY_DELAYED_UPDATES_SUBTITLE);
	}
	
	private VersionedModelObjectChanges createNonSecureMarketplacesChange() {
		return new VersionedModelObjectChanges(SecurityPoliciesKeys.POLICY_ICON, OutgoingChangesKeys.DETAILS_SECURITY_POLICY_NON_SECURE_TITLE,
				OutgoingChangesKeys.DETAILS_SECURITY_POLICY_NON_SECURE_SUBTITLE);
	}
	
	private VersionedModelObjectChanges createEndUserChangeBaseLineupChange() {
		return new VersionedModelObjectChanges(SecurityPoliciesKeys.POLICY_ICON, OutgoingChangesKeys.DETAILS_SECURITY_POLICY_END_USER_CHANGE_BASE_LINEUP_TITLE,
				OutgoingChangesKeys.DETAILS_SECURITY_POLICY_END_USER_CHANGE_BASE_LINEUP_SUBTITLE);
	}
	
	private VersionedModelObjectChanges createEndUserFromDropinsChange() {
		return new VersionedModelObjectChanges(SecurityPoliciesKeys.POLICY_ICON, OutgoingChangesKeys.DETAILS_SECURITY_POLICY_END_USER_FROM_DROPINS_TITLE,
				OutgoingChangesKeys.DETAILS_SECURITY_POLICY_END_USER_FROM_DROPINS_SUBTITLE);
	}
	
	
	private VersionedModelObjectChanges createUpdateCheckChange() {
		return new VersionedModelObjectChanges(SecurityPoliciesKeys.POLICY_ICON, OutgoingChangesKeys.DETAILS_SECURITY_POLICY_UPDATE_CHECK_TITLE,
				OutgoingChangesKeys.DETAILS_SECURITY_POLICY_UPDATE_CHECK_SUBTITLE);
	}

	private VersionedModelObjectChanges createForceUpToDateChange() {
		return new VersionedModelObjectChanges(SecurityPoliciesKeys.POLICY_ICON, OutgoingChangesKeys.DETAILS_SECURITY_POLICY_FORCE_UPTODATE_TITLE,
				OutgoingChangesKeys.DETAILS_SECURITY_POLICY_FORCE_UPTODATE_SUBTITLE);
	}
	
	private VersionedModelObjectChanges createForceRestartChange() {
		return new VersionedModelObjectChanges(SecurityPoliciesKeys.POLICY_ICON, OutgoingChangesKeys.DETAILS_SECURITY_POLICY_FORCE_RESTART_TITLE,
				OutgoingChangesKeys.DETAILS_SECURITY_POLICY_FORCE_RESTART_SUBTITLE);
	}

	private VersionedModelObjectChanges createSupportChange() {
		return new VersionedModelObjectChanges(SecurityPoliciesKeys.POLICY_ICON, OutgoingChangesKeys.DETAILS_SECURITY_POLICY_ENABLE_SUPPORT_TITLE,
				OutgoingChangesKeys.DETAILS_SECURITY_POLICY_ENABLE_SUPPORT_SUBTITLE);
	}

	/**
	 * True when there is no second revision, which makes getDiffs report revision1's parts as new
	 * instead of comparing.
	 */
	private boolean initialRevision() {
		if (revision2 == null)
			return true;

		return false;
	}

}
