/*
 * Builds the effective package of a secondary package from itself and its principal. The merge
 * starts from a copy of the secondary's stored state and content binding, then fills each part in
 * turn, from the primary pack through packs, units, software, notifications and groups to single
 * settings. Sorted sets remove duplicates, and empty results are stored as null.
 */
package com.privavik.pulse.common.delivery.model.delegation;

import com.privavik.pulse.common.delivery.model.IDValue;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageIncludeExposedIU;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageIncludeExposedSoftware;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageNotification;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackagePackRequirements;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageReferencedPack;
import com.privavik.pulse.common.delivery.model.group.DeliveryGroup;
import com.privavik.pulse.common.delivery.model.pack.IPackageDependencyProvider;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Merges a secondary package with its principal package into the package that is resolved and
 * built (or, made standalone, stored in place of the secondary).
 */
public final class DelegatedPackagesMergeTool {

	private DelegatedPackagesMergeTool() {
	}

	/**
	 * Non-standalone merge: the result keeps its principal id, and inherited units stay marked as
	 * coming from the principal.
	 */
	public static DeliveryPackage mergePackages(DeliveryPackage secondary, DeliveryPackage principal, Collection<DeliveryGroup> groups,
			IPackageDependencyProvider provider) {
		return mergePackages(secondary, principal, groups, provider, false);
	}

	/**
	 * A copy of the secondary package, bound to the same content, with what it inherits from the
	 * principal: the principal's primary pack (the secondary's chosen versions kept) requiring the
	 * components of both; the packs, units and software of both, the principal's replacing the
	 * secondary's of the same id; the notifications of both; the principal's groups that are still
	 * among the given groups; and the principal's settings where the secondary has none. Made
	 * standalone, the copy no longer names a principal and its inherited entries count as its own.
	 * Without a principal the secondary itself is returned.
	 */
	public static DeliveryPackage mergePackages(DeliveryPackage secondary, DeliveryPackage principal, Collection<DeliveryGroup> groups,
			IPackageDependencyProvider provider, boolean standalone) {
		// With no principal nothing is copied: the caller gets the secondary instance itself, so
		// changes to the result change it.
		if (principal == null)
			return secondary;
		DeliveryPackage merged = new DeliveryPackage();
		// The copy takes over the secondary's stored fields, then is bound to the same content
		// provider so it reads the secondary's files; the setters below replace only the merged
		// parts.
		merged.reload(secondary);
		merged.init(secondary.getContentProvider());
		// Clearing the principal id is one part of making the result standalone; the fromPrincipal
		// flag and the software merge carry the rest.
		if (standalone)
			merged.setPrincipalPackageId(null);

		merged.setPrimaryPack(mergePrimaryPack(secondary.getPrimaryPack(), principal.getPrimaryPack()));
		// Fallback only: a reference already copied from the secondary wins.
		if (merged.getPrimaryPackReference() == null)
			merged.setPrimaryPackReference(principal.getPrimaryPackReference());
		SortedSet<DeliveryPackageReferencedPack> packs = new TreeSet<DeliveryPackageReferencedPack>();
		// Principal packs go in first. A TreeSet keeps an element that is already present, so a
		// secondary pack that compares equal to a principal pack is dropped.
		addAll(packs, principal.getSecondaryPacks());
		addAll(packs, secondary.getSecondaryPacks());
		// Empty sets are stored as null, here and for each merged collection below.
		merged.setSecondaryPacks(packs.isEmpty() ? null : packs);

		SortedSet<DeliveryPackageIncludeExposedIU> ius = new TreeSet<DeliveryPackageIncludeExposedIU>();
		Set<String> principalIUs = new HashSet<String>();
		if (principal.getIncludedIUs() != null) {
			for (DeliveryPackageIncludeExposedIU iu : principal.getIncludedIUs()) {
				// Cloning before setting the flag leaves the principal's own units unchanged. In
				// standalone mode the flag is false, so the unit counts as the copy's own.
				DeliveryPackageIncludeExposedIU copy = iu.clone();
				copy.setFromPrincipal(!standalone);
				ius.add(copy);
				principalIUs.add(iu.getId());
			}
		}
		if (secondary.getIncludedIUs() != null) {
			for (DeliveryPackageIncludeExposedIU iu : secondary.getIncludedIUs()) {
				// Matching is by id only, so a secondary unit that shares an id with a principal
				// unit is dropped even if its other fields differ.
				if (!principalIUs.contains(iu.getId()))
					ius.add(iu);
			}
		}
		merged.setIncludedIUs(ius.isEmpty() ? null : ius);
		SortedSet<DeliveryPackageIncludeExposedSoftware> software = ExposedSoftwareMergeTool.getMergedExposedSoftware(secondary, principal, provider, standalone);
		merged.setIncludedSoftware(software.isEmpty() ? null : software);

		SortedSet<DeliveryPackageNotification> notifications = new TreeSet<DeliveryPackageNotification>();
		// Where a principal and a secondary notification compare equal, the principal's is kept.
		addAll(notifications, principal.getNotifications());
		addAll(notifications, secondary.getNotifications());
		merged.setNotifications(notifications.isEmpty() ? null : notifications);

		SortedSet<IDValue> groupIds = new TreeSet<IDValue>();
		// All of the secondary's groups are kept. The principal's are kept only when a given group
		// has the same id, so removed groups drop out. With groups null, none of the principal's
		// groups are inherited.
		addAll(groupIds, secondary.getGroupsForInclusionMode());
		if (principal.getGroupsForInclusionMode() != null && groups != null) {
			Set<String> known = new HashSet<String>();
			for (DeliveryGroup group : groups)
				known.add(group.getId());
			for (IDValue id : principal.getGroupsForInclusionMode()) {
				if (known.contains(id.getId()))
					groupIds.add(id);
			}
		}
		merged.setGroupsForInclusionMode(groupIds.isEmpty() ? null : groupIds);

		// Each remaining setting comes from the principal only when the copy holds null. The
		// principal's object is shared, not copied.
		if (merged.getGroupsInclusionMode() == null)
			merged.setGroupsInclusionMode(principal.getGroupsInclusionMode());
		if (merged.getPolicies() == null)
			merged.setPolicies(principal.getPolicies());
		if (merged.getMarketplace() == null)
			merged.setMarketplace(principal.getMarketplace());
		if (merged.getWorkspaceTasks() == null)
			merged.setWorkspaceTasks(principal.getWorkspaceTasks());
		if (merged.getLicense() == null)
			merged.setLicense(principal.getLicense());
		if (merged.getAuthenticationLevel() == null)
			merged.setAuthenticationLevel(principal.getAuthenticationLevel());
		if (merged.getProperties() == null)
			merged.setProperties(principal.getProperties());
		if (merged.getRCPProduct() == null)
			merged.setRCPProduct(principal.getRCPProduct());
		if (merged.getOnDemand() == null)
			merged.setOnDemand(principal.getOnDemand());
		if (merged.getUsersCanChooseComponents() == null)
			merged.setUsersCanChooseComponents(principal.getUsersCanChooseComponents());
		if (merged.getAllowComponentPresets() == null)
			merged.setAllowComponentPresets(principal.getAllowComponentPresets());
		return merged;
	}

	private static DeliveryPackageReferencedPack mergePrimaryPack(DeliveryPackageReferencedPack own, DeliveryPackageReferencedPack inherited) {
		// Without an inherited pack, the secondary's own pack is returned, or null if it has none.
		if (inherited == null)
			return own;
		DeliveryPackageReferencedPack result = new DeliveryPackageReferencedPack();
		result.setId(inherited.getId());
		// The own pack's versions and components count only when it names the same pack. Own p at
		// v2 requiring a, merged with inherited p requiring b, gives p at v2 requiring a and b.
		boolean sameId = own != null && inherited.getId() != null && inherited.getId().equals(own.getId());
		result.setVersions(sameId && own.getVersions() != null ? own.getVersions() : inherited.getVersions());
		SortedSet<IDValue> components = new TreeSet<IDValue>();
		if (inherited.getRequirements() != null)
			addAll(components, inherited.getRequirements().getComponents());
		if (sameId && own.getRequirements() != null)
			addAll(components, own.getRequirements().getComponents());
		// No requirements object is set when neither side has components.
		if (!components.isEmpty()) {
			DeliveryPackagePackRequirements requirements = new DeliveryPackagePackRequirements();
			requirements.setComponents(components);
			result.setRequirements(requirements);
		}
		return result;
	}

	/**
	 * Null sources are skipped, so optional collections can be passed in directly.
	 */
	private static <T> void addAll(Set<T> target, Collection<T> source) {
		if (source != null)
			target.addAll(source);
	}
}
