/*
 * Runs the whole update under the MetaStore instance's monitor, so reading the package, editing it
 * and committing it form one step for any other code that locks the same store. The pack step and
 * the library step each check first, then edit the package in memory, then return an error if
 * nothing matched. Only when every requested step passes is the package committed and the sync
 * published.
 */
package com.privavik.pulse.server.delivery.ws;

import com.privavik.pulse.common.delivery.model.IDValue;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageIncludeExposedIU;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageIncludeExposedSoftware;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackagePackVersions;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageReferencedPack;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersion;
import com.privavik.pulse.common.delivery.model.thirdparty.ThirdPartyLibrary;
import com.privavik.pulse.common.delivery.ws.IDeliveryWebServiceResponse;
import com.privavik.pulse.common.delivery.ws.api.APIUpdatePackageRequest;
import com.privavik.pulse.common.delivery.ws.api.APIUpdatePackageResponse;

import java.util.Map;
import java.util.TreeSet;

import org.osgi.framework.Version;

/**
 * Answers api/packages/update: the package moves to another installed version of a pack it uses
 * (pack-id, pack-version: its primary or secondary pack) and/or of a library it includes software
 * of (library-id, by id or title, library-version), committed as a new version of the package
 * with the message as comment; the consoles are told to sync. A pack or library the package does
 * not use, or a version that is not on the server, is refused.
 */
class APIUpdatePackageHandler implements IWebServiceHandler<APIUpdatePackageRequest> {

	public IDeliveryWebServiceResponse handle(APIUpdatePackageRequest request, Map<String, byte[]> streams) throws Exception {
		APIUpdatePackageResponse response = new APIUpdatePackageResponse();
		MetaStore store = MetaStore.getInstance();
		synchronized (store) {
			DeliveryPackage deliveryPackage = MetaAreaObjects.getPackage(request.getGuid());
			if (deliveryPackage == null)
				return MetaAreaObjects.packageNotFound(response, request.getGuid());
			// The match check comes from the promote handler, which has already filled the
			// response when it fails.
			if (!APIPromotePackageHandler.checkMatch(response, request.getGuid(), request.getMatchId()))
				return response;
			// Both a pack and a library may be named in one request; both are then applied in the
			// same commit.
			if (request.getPackID() == null && request.getLibraryID() == null)
				return MetaAreaObjects.error(response, 0, "Name a pack (pack-id, pack-version) or a library (library-id, library-version) to update"); //$NON-NLS-1$
			if (request.getPackID() != null) {
				// The exact version must be installed; a pack id with a version that is not
				// installed fails here, before the package's packs are looked at.
				SoftwarePackVersion packVersion = MetaAreaObjects.getPackVersion(request.getPackID(), request.getPackVersion());
				if (packVersion == null)
					return MetaAreaObjects.error(response, 0, "Pack " + request.getPackID() + " " + request.getPackVersion() + " is not installed"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				boolean used = false;
				for (DeliveryPackageReferencedPack pack : MetaAreaObjects.getPacks(deliveryPackage)) {
					if (request.getPackID().equals(pack.getId())) {
						// A new set holding only the resolved version replaces the old one, so a
						// pack that listed several versions is narrowed to one; the old set's tags
						// are carried over.
						DeliveryPackagePackVersions versions = new DeliveryPackagePackVersions();
						versions.setVersions(new TreeSet<IDValue>());
						versions.getVersions().add(new IDValue(String.valueOf(packVersion.getVersion())));
						if (pack.getVersions() != null)
							versions.setTags(pack.getVersions().getTags());
						pack.setVersions(versions);
						used = true;
					}
				}
				if (!used)
					return MetaAreaObjects.error(response, 0, "Package " + request.getGuid() + " does not use pack " + request.getPackID()); //$NON-NLS-1$ //$NON-NLS-2$
			}
			if (request.getLibraryID() != null) {
				ThirdPartyLibrary library = MetaAreaObjects.findLibrary(request.getLibraryID());
				// The requested version is parsed before the library is checked, so it must parse
				// even when the library is unknown.
				Version version = MetaAreaObjects.parseVersion(request.getLibraryVersion());
				if (library == null || !MetaAreaObjects.hasVersion(library, version))
					return MetaAreaObjects.error(response, 0, "Library " + request.getLibraryID() + " " + request.getLibraryVersion() + " is not on the server"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				boolean used = false;
				// A match in either the included IUs or the included software counts as use.
				// Matching is on the found library's id, so a request that names the library by
				// title still matches references kept by id.
				if (deliveryPackage.getIncludedIUs() != null) {
					for (DeliveryPackageIncludeExposedIU iu : deliveryPackage.getIncludedIUs()) {
						if (library.getId().equals(iu.getReference())) {
							iu.setReferenceVersion(version.toString());
							used = true;
						}
					}
				}
				if (deliveryPackage.getIncludedSoftware() != null) {
					for (DeliveryPackageIncludeExposedSoftware software : deliveryPackage.getIncludedSoftware()) {
						if (library.getId().equals(software.getReference())) {
							software.setReferenceVersion(version.toString());
							used = true;
						}
					}
				}
				if (!used)
					return MetaAreaObjects.error(response, 0, "Package " + request.getGuid() + " includes nothing of library " + request.getLibraryID()); //$NON-NLS-1$ //$NON-NLS-2$
			}
			// The commit records the user of the request's handed-out key and uses the request's
			// message as the comment.
			store.commitObject(MetaAreaObjects.PACKAGES + "/" + request.getGuid(), MetaAreaObjects.PACKAGE, deliveryPackage, //$NON-NLS-1$
					AdminLoginHandler.getUser(request), request.getMessage());
		}
		// Publishing happens after the lock is released; every error path returns before reaching
		// it.
		MetaStore.publishSync(null);
		return MetaAreaObjects.ok(response);
	}
}
