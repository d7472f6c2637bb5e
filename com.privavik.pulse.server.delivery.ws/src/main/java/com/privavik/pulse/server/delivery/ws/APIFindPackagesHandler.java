package com.privavik.pulse.server.delivery.ws;

import com.privavik.pulse.common.delivery.model.IDValue;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageIncludeExposedIU;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageIncludeExposedSoftware;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageReferencedPack;
import com.privavik.pulse.common.delivery.model.deliverypack.GroupsInclusionMode;
import com.privavik.pulse.common.delivery.model.deliverypack.promotion.PackagePromotion;
import com.privavik.pulse.common.delivery.model.group.DeliveryGroup;
import com.privavik.pulse.common.delivery.model.metavc.Commit;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePack;
import com.privavik.pulse.common.delivery.model.thirdparty.ThirdPartyLibrary;
import com.privavik.pulse.common.delivery.ws.IDeliveryWebServiceResponse;
import com.privavik.pulse.common.delivery.ws.api.APIFindPackagesRequest;
import com.privavik.pulse.common.delivery.ws.api.APIFindPackagesResponse;
import com.privavik.pulse.common.delivery.ws.api.APIFindPackagesResponse.MatchingPackage;
import com.privavik.pulse.common.delivery.ws.api.APIPackagesFilter;
import com.privavik.pulse.common.delivery.ws.api.APIPackagesFilter.PackageState;

import java.io.IOException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Answers api/packages/find with the packages of the meta area that pass the filter: each of its
 * lists that is given must name one of the package's (by id or, ignoring case, by title or name):
 * the package itself, its primary or a secondary pack, a delivery group it is delivered to, a
 * library it includes software of; and the state: LIVE, promoted at least once; PROMOTABLE,
 * committed since its last promotion (or never promoted); BUILDABLE, promoted with the installers
 * of its last promotion not built yet. Each match carries a match-id, "guid::millis" of the
 * answer, that promote and update take to refuse a package changed since it was found.
 */
class APIFindPackagesHandler implements IWebServiceHandler<APIFindPackagesRequest> {

	public IDeliveryWebServiceResponse handle(APIFindPackagesRequest request, Map<String, byte[]> streams) throws Exception {
		APIPackagesFilter filter = request.getPackagesFilter() == null ? new APIPackagesFilter() : request.getPackagesFilter();
		Set<String> groups = resolve(filter.getDeliveryGroups(), MetaAreaObjects.GROUPS);
		Set<String> libraries = filter.getLibraries() == null ? null : new HashSet<String>();
		if (libraries != null) {
			for (String library : filter.getLibraries()) {
				ThirdPartyLibrary found = MetaAreaObjects.findLibrary(library);
				if (found != null)
					libraries.add(found.getId());
			}
		}
		long now = System.currentTimeMillis();
		SortedSet<MatchingPackage> packages = new TreeSet<MatchingPackage>();
		for (DeliveryPackage deliveryPackage : MetaAreaObjects.getPackages().values()) {
			String title = MetaAreaObjects.getTitle(deliveryPackage);
			if (!matches(filter.getPackages(), deliveryPackage.getId(), title) || !hasPack(deliveryPackage, filter.getPacks())
					|| !inGroup(deliveryPackage, groups) || !includesLibrary(deliveryPackage, libraries) || !inState(deliveryPackage, filter.getState()))
				continue;
			MatchingPackage match = new MatchingPackage();
			match.setGuid(deliveryPackage.getId());
			match.setTitle(title);
			match.setMatchId(deliveryPackage.getId() + "::" + now); //$NON-NLS-1$
			packages.add(match);
		}
		APIFindPackagesResponse response = new APIFindPackagesResponse();
		response.setPackages(packages);
		return MetaAreaObjects.ok(response);
	}

	/**
	 * The ids of the objects of the folder named by id or name; null when no names are given.
	 */
	static Set<String> resolve(Set<String> names, String folder) throws IOException {
		if (names == null)
			return null;
		Set<String> ids = new HashSet<String>();
		for (Map.Entry<String, DeliveryGroup> group : MetaAreaObjects.list(folder, "delivery-group.xml", DeliveryGroup.class).entrySet()) { //$NON-NLS-1$
			if (matches(names, group.getKey(), group.getValue().getName()))
				ids.add(group.getKey());
		}
		return ids;
	}

	private static boolean matches(Set<String> names, String id, String title) {
		if (names == null)
			return true;
		for (String name : names) {
			if (name.equals(id) || name.equalsIgnoreCase(title))
				return true;
		}
		return false;
	}

	private static boolean hasPack(DeliveryPackage deliveryPackage, Set<String> packs) throws IOException {
		if (packs == null)
			return true;
		for (DeliveryPackageReferencedPack pack : MetaAreaObjects.getPacks(deliveryPackage)) {
			SoftwarePack referenced = MetaAreaObjects.isId(pack.getId())
					? MetaStore.getInstance().readObject(SoftwarePackStore.packPath(pack.getId()), SoftwarePack.class) : null;
			if (matches(packs, pack.getId(), referenced == null || referenced.getBranding() == null ? null : referenced.getBranding().getTitle()))
				return true;
		}
		return false;
	}

	static boolean inGroup(DeliveryPackage deliveryPackage, Set<String> groups) {
		if (groups == null)
			return true;
		Set<String> listed = new HashSet<String>();
		if (deliveryPackage.getGroupsForInclusionMode() != null) {
			for (IDValue group : deliveryPackage.getGroupsForInclusionMode())
				listed.add(group.getId());
		}
		boolean exclude = deliveryPackage.getGroupsInclusionMode() == GroupsInclusionMode.EXCLUDE_ITEMS_IN_SET;
		for (String group : groups) {
			if (listed.contains(group) != exclude)
				return true;
		}
		return false;
	}

	private static boolean includesLibrary(DeliveryPackage deliveryPackage, Set<String> libraries) {
		if (libraries == null)
			return true;
		if (deliveryPackage.getIncludedIUs() != null) {
			for (DeliveryPackageIncludeExposedIU iu : deliveryPackage.getIncludedIUs()) {
				if (libraries.contains(iu.getReference()))
					return true;
			}
		}
		if (deliveryPackage.getIncludedSoftware() != null) {
			for (DeliveryPackageIncludeExposedSoftware software : deliveryPackage.getIncludedSoftware()) {
				if (libraries.contains(software.getReference()))
					return true;
			}
		}
		return false;
	}

	private static boolean inState(DeliveryPackage deliveryPackage, PackageState state) throws IOException {
		if (state == null || state == PackageState.ANY)
			return true;
		Commit promoted = MetaAreaObjects.getLatestPromotion(deliveryPackage.getId());
		switch (state) {
		case LIVE:
			return promoted != null;
		case PROMOTABLE:
			Commit latest = MetaAreaObjects.getLatestCommit(deliveryPackage.getId());
			return latest != null && !latest.isPromotedVersion();
		default:
			if (promoted == null)
				return false;
			PackagePromotion promotion = PromotionService.getInstance().getPromotion(deliveryPackage.getId(), promoted.getVersion());
			return promotion == null || !promotion.isInstallersBuilt();
		}
	}
}
