/*
 * Removes versions of a third-party library while holding the store's lock. It reads the library
 * object from its meta-area folder and picks the versions to drop. One version still used by a
 * package refuses the whole request. Otherwise it commits the rewritten object together with the
 * removal of each dropped version's imported-units entry, and only then deletes each version's
 * content from the library storage. The sync notice goes out after the lock is released.
 */
package com.privavik.pulse.server.delivery.ws;

import com.privavik.pulse.common.delivery.model.thirdparty.ThirdPartyLibrary;
import com.privavik.pulse.common.delivery.model.thirdparty.ThirdPartyLibraryVersion;
import com.privavik.pulse.common.delivery.ws.IDeliveryWebServiceResponse;
import com.privavik.pulse.common.delivery.ws.library.DeleteLibraryVersionRequest;
import com.privavik.pulse.common.delivery.ws.library.DeleteLibraryVersionResponse;
import com.privavik.pulse.server.delivery.internal.DeliveryServerApplication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Answers libraries/delete: removes one version of a third-party library, or all of them
 * (delete-all), from its object in the meta area and its content from the library storage; a
 * library left without versions is marked deleted. Refused with LIBRARY_VERSION_STILL_IN_USE while
 * a delivery package uses a version to remove. Then the consoles sync.
 */
class DeleteLibraryVersionHandler implements IWebServiceHandler<DeleteLibraryVersionRequest> {

	public IDeliveryWebServiceResponse handle(DeleteLibraryVersionRequest request, Map<String, byte[]> streams) throws Exception {
		DeleteLibraryVersionResponse response = new DeleteLibraryVersionResponse();
		MetaStore store = MetaStore.getInstance();
		String folder = MetaAreaObjects.LIBRARIES + "/" + request.getId(); //$NON-NLS-1$
		// The read, the in-use checks and the commit all run under the store's monitor, so another
		// commit taking the same lock cannot change the library between the check and the removal.
		synchronized (store) {
			ThirdPartyLibrary library = request.getId() == null ? null
					: store.readObject(folder + "/" + MetaAreaObjects.LIBRARY, ThirdPartyLibrary.class); //$NON-NLS-1$
			// A null id, a missing object, a library already marked deleted and one with no
			// version list all get the same "no library" error.
			if (library == null || library.isDeleted() || library.getVersions() == null)
				return MetaAreaObjects.error(response, 0, "There is no library " + request.getId()); //$NON-NLS-1$
			List<ThirdPartyLibraryVersion> removed = new ArrayList<ThirdPartyLibraryVersion>();
			for (ThirdPartyLibraryVersion version : library.getVersions()) {
				// With delete-all every stored version matches whatever version the request names;
				// otherwise only equal versions match, e.g. version 2.1 against [2.0, 2.1] picks
				// only 2.1.
				if (request.isDeleteAll() || version.getVersion().equals(request.getVersion()))
					removed.add(version);
			}
			if (removed.isEmpty())
				return MetaAreaObjects.error(response, 0, "Version " + request.getVersion() + " of " + library.getTitle() + " does not exist"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			for (ThirdPartyLibraryVersion version : removed) {
				// Every chosen version is checked before anything changes, so one used version
				// leaves the library and its storage untouched. The library's current version
				// count is passed to the check as well.
				List<String> users = SoftwarePackStore.packagesUsing(store, library.getId(), version.getVersion(), library.getVersions().size());
				if (!users.isEmpty())
					return MetaAreaObjects.error(response, DeleteLibraryVersionResponse.LIBRARY_VERSION_STILL_IN_USE,
							"Version " + version.getVersion() + " of " + library.getTitle() + " is used by " + String.join(", ", users)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			}
			library.getVersions().removeAll(removed);
			// The flag is set exactly when no version is left, e.g. dropping 2.1 from [2.1] marks
			// the library deleted.
			library.setDeleted(library.getVersions().isEmpty());
			Set<String> units = new HashSet<String>();
			for (ThirdPartyLibraryVersion version : removed)
				units.add(version.getVersion() + "/" + ImportLibraryVersionHandler.IMPORTED_IUS); //$NON-NLS-1$
			store.commit(folder, Collections.singletonMap(MetaAreaObjects.LIBRARY, MetaStore.marshal(library)), units,
					request.getAuthentication().getUser(), library.isDeleted() ? "Deleted" : "Deleted version " + request.getVersion(), false); //$NON-NLS-1$ //$NON-NLS-2$
			// The stored content goes only after the commit has returned; if the commit throws,
			// the files stay.
			for (ThirdPartyLibraryVersion version : removed)
				DeliveryServerApplication.deleteFile(store.getFile(ImportLibraryVersionHandler.STORAGE + library.getId() + "/" + version.getVersion())); //$NON-NLS-1$
		}
		MetaStore.publishSync(null);
		return MetaAreaObjects.ok(response);
	}
}
