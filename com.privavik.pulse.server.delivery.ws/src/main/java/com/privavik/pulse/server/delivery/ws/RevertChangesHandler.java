package com.privavik.pulse.server.delivery.ws;

import com.privavik.pulse.common.delivery.model.metavc.History;
import com.privavik.pulse.common.delivery.ws.IDeliveryWebServiceResponse;
import com.privavik.pulse.common.delivery.ws.metavc.RevertChangesRequest;
import com.privavik.pulse.common.delivery.ws.metavc.RevertChangesResponse;

import java.util.Map;

/**
 * Reverts a versioned folder (metavc/revert, versionPath) to one of its versions: that version's
 * content becomes the folder's newest version, with a commit that says so. Every console syncs.
 */
class RevertChangesHandler implements IWebServiceHandler<RevertChangesRequest> {

	public IDeliveryWebServiceResponse handle(RevertChangesRequest request, Map<String, byte[]> streams) throws Exception {
		RevertChangesResponse response = new RevertChangesResponse();
		String folder = request.getVersionPath();
		MetaStore store = MetaStore.getInstance();
		synchronized (store) {
			History history = folder != null && folder.startsWith(MetaStore.META_AREA + "/") ? store.getHistory(folder) : null; //$NON-NLS-1$
			if (history == null || history.getVersion(request.getVersion()) == null)
				return MetaAreaObjects.error(response, 0, folder + " has no version " + request.getVersion()); //$NON-NLS-1$
			store.revert(folder, request.getVersion(), request.getAuthentication().getUser());
		}
		MetaStore.publishSync(null);
		return MetaAreaObjects.ok(response);
	}
}
