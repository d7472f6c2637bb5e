package com.privavik.pulse.server.delivery.ws;

import com.privavik.pulse.common.delivery.model.thirdparty.ThirdPartyLibrary;
import com.privavik.pulse.common.delivery.model.thirdparty.ThirdPartyLibraryVersion;
import com.privavik.pulse.common.delivery.ws.IDeliveryWebServiceResponse;
import com.privavik.pulse.common.delivery.ws.library.DeleteLibraryVersionRequest;
import com.privavik.pulse.common.delivery.ws.library.DeleteLibraryVersionResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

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
		String folder = ImportLibraryVersionHandler.LIBRARIES + request.getId();
		synchronized (store) {
			ThirdPartyLibrary library = request.getId() == null ? null
					: store.readObject(folder + "/" + ImportLibraryVersionHandler.LIBRARY_FILE, ThirdPartyLibrary.class); //$NON-NLS-1$
			if (library == null || library.isDeleted() || library.getVersions() == null)
				return ImportLibraryVersionHandler.refused(response, "There is no library " + request.getId()); //$NON-NLS-1$
			List<ThirdPartyLibraryVersion> removed = new ArrayList<ThirdPartyLibraryVersion>();
			for (ThirdPartyLibraryVersion version : library.getVersions()) {
				if (request.isDeleteAll() || version.getVersion().equals(request.getVersion()))
					removed.add(version);
			}
			if (removed.isEmpty())
				return ImportLibraryVersionHandler.refused(response, "Version " + request.getVersion() + " of " + library.getTitle() + " does not exist"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			for (ThirdPartyLibraryVersion version : removed) {
				List<String> users = SoftwarePackStore.packagesUsing(store, library.getId(), version.getVersion(), library.getVersions().size());
				if (!users.isEmpty()) {
					response.setStatus(new Status(IStatus.ERROR, AdminLoginHandler.PLUGIN_ID, DeleteLibraryVersionResponse.LIBRARY_VERSION_STILL_IN_USE,
							"Version " + version.getVersion() + " of " + library.getTitle() + " is used by " + String.join(", ", users), null)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
					return response;
				}
			}
			library.getVersions().removeAll(removed);
			library.setDeleted(library.getVersions().isEmpty());
			Set<String> units = new HashSet<String>();
			for (ThirdPartyLibraryVersion version : removed)
				units.add(version.getVersion() + "/" + ImportLibraryVersionHandler.IMPORTED_IUS); //$NON-NLS-1$
			store.commit(folder, Collections.singletonMap(ImportLibraryVersionHandler.LIBRARY_FILE, MetaStore.marshal(library)), units,
					request.getAuthentication().getUser(), library.isDeleted() ? "Deleted" : "Deleted version " + request.getVersion(), false); //$NON-NLS-1$ //$NON-NLS-2$
			for (ThirdPartyLibraryVersion version : removed)
				SoftwarePackStore.deleteTree(store.getFile(ImportLibraryVersionHandler.STORAGE + library.getId() + "/" + version.getVersion())); //$NON-NLS-1$
		}
		MetaStore.publishSync(null);
		response.setStatus(Status.OK_STATUS);
		return response;
	}
}
