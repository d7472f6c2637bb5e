/*
 * Removes versions of one library while holding the MetaStore lock. handle finds the library,
 * sorts each of its versions into in-use or unused with isUsed, then gathers the named version and
 * the surplus unused ones, and deletes each through DeleteLibraryVersionHandler. The three version
 * sets of the response are TreeSets, so they stay in ascending version order, which the keep count
 * relies on. isUsed scans all packages for an included unit or included software that has the
 * library's id and the version's string form.
 */
package com.privavik.pulse.server.delivery.ws;

import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageIncludeExposedIU;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageIncludeExposedSoftware;
import com.privavik.pulse.common.delivery.model.thirdparty.ThirdPartyLibrary;
import com.privavik.pulse.common.delivery.model.thirdparty.ThirdPartyLibraryVersion;
import com.privavik.pulse.common.delivery.ws.AbstractDeliveryWebServiceResponse;
import com.privavik.pulse.common.delivery.ws.IDeliveryWebServiceResponse;
import com.privavik.pulse.common.delivery.ws.api.APIRemoveLibraryVersionsRequest;
import com.privavik.pulse.common.delivery.ws.api.APIRemoveLibraryVersionsResponse;
import com.privavik.pulse.common.delivery.ws.library.DeleteLibraryVersionRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.osgi.framework.Version;

/**
 * Answers api/library/version/remove for a library of the meta area (by id or title): removes the
 * version named, and with number-of-unused-versions-to-keep (not -1) every version that no
 * package includes software of but the newest that many, each as libraries/delete does
 * (DeleteLibraryVersionHandler). The answer lists the versions removed, those that packages use
 * (which are kept, and refused when named) and those unused that are left.
 */
class APIRemoveLibraryVersionsHandler implements IWebServiceHandler<APIRemoveLibraryVersionsRequest> {

	public IDeliveryWebServiceResponse handle(APIRemoveLibraryVersionsRequest request, Map<String, byte[]> streams) throws Exception {
		APIRemoveLibraryVersionsResponse response = new APIRemoveLibraryVersionsResponse();
		MetaStore store = MetaStore.getInstance();
		// Holding the store's monitor keeps the in-use check and the deletes consistent with other
		// handlers that lock the same store.
		synchronized (store) {
			ThirdPartyLibrary library = MetaAreaObjects.findLibrary(request.getGuidOrName());
			if (library == null || library.getVersions() == null)
				return MetaAreaObjects.error(response, 0, "No library " + request.getGuidOrName()); //$NON-NLS-1$
			response.setLibraryTitle(library.getTitle());
			response.setVersionsRemoved(new TreeSet<Version>());
			response.setVersionsInUse(new TreeSet<Version>());
			response.setVersionsUnused(new TreeSet<Version>());
			// isUsed scans every package once for each version, so the cost grows with versions
			// times packages.
			for (ThirdPartyLibraryVersion version : library.getVersions())
				(isUsed(library.getId(), version.getVersion()) ? response.getVersionsInUse() : response.getVersionsUnused()).add(version.getVersion());
			List<Version> remove = new ArrayList<Version>();
			if (request.getVersion() != null) {
				// A named version that packages use fails the whole request before anything is
				// removed.
				if (response.getVersionsInUse().contains(request.getVersion()))
					return MetaAreaObjects.error(response, 0, "Version " + request.getVersion() + " of " + library.getTitle() + " is used by packages"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				if (!response.getVersionsUnused().contains(request.getVersion()))
					return MetaAreaObjects.error(response, 0, library.getTitle() + " has no version " + request.getVersion()); //$NON-NLS-1$
				remove.add(request.getVersion());
			}
			// Any negative count turns pruning off, and 0 removes every unused version.
			if (request.getNumberOfUnusedVersionsToKeep() >= 0) {
				List<Version> unused = new ArrayList<Version>(response.getVersionsUnused());
				// Example: with unused 1.0, 1.1 and 2.0 and a keep count of 1, subList(0, 2)
				// removes 1.0 and 1.1 and keeps the newest, 2.0. A keep count above the number of
				// unused versions removes nothing.
				remove.addAll(unused.subList(0, Math.max(0, unused.size() - request.getNumberOfUnusedVersionsToKeep())));
			}
			// The TreeSet drops the named version when it is also among the pruned ones, and it
			// deletes the oldest version first.
			for (Version version : new TreeSet<Version>(remove)) {
				DeleteLibraryVersionRequest delete = new DeleteLibraryVersionRequest(library.getId(), version);
				// The nested delete request carries a key issued for this request's caller.
				delete.setAuthentication(MetaAreaObjects.issuedKey(request));
				AbstractDeliveryWebServiceResponse deleted = (AbstractDeliveryWebServiceResponse) new DeleteLibraryVersionHandler().handle(delete, streams);
				// At the first failed delete, that delete's status is returned. Versions deleted
				// before it stay removed and are listed in the removed set.
				if (!deleted.isSuccess()) {
					response.setStatus(deleted.getStatus());
					return response;
				}
				response.getVersionsUnused().remove(version);
				response.getVersionsRemoved().add(version);
			}
		}
		return MetaAreaObjects.ok(response);
	}

	/**
	 * Whether a package includes software or units of the library at that version.
	 */
	private static boolean isUsed(String libraryId, Version version) throws Exception {
		// References match only when their version text equals the Version's string form exactly.
		String text = String.valueOf(version);
		for (DeliveryPackage deliveryPackage : MetaAreaObjects.getPackages().values()) {
			if (deliveryPackage.getIncludedIUs() != null) {
				for (DeliveryPackageIncludeExposedIU iu : deliveryPackage.getIncludedIUs()) {
					if (libraryId.equals(iu.getReference()) && text.equals(iu.getReferenceVersion()))
						return true;
				}
			}
			if (deliveryPackage.getIncludedSoftware() != null) {
				for (DeliveryPackageIncludeExposedSoftware software : deliveryPackage.getIncludedSoftware()) {
					if (libraryId.equals(software.getReference()) && text.equals(software.getReferenceVersion()))
						return true;
				}
			}
		}
		return false;
	}
}
