package com.privavik.pulse.server.delivery.ws;

import com.privavik.pulse.common.delivery.model.metavc.VCFile;
import com.privavik.pulse.common.delivery.ws.IDeliveryWebServiceResponse;
import com.privavik.pulse.common.delivery.ws.metavc.CommitRequest;
import com.privavik.pulse.common.delivery.ws.metavc.CommitResponse;
import com.privavik.pulse.common.delivery.ws.metavc.CommitResponse.CommitMetaError;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Commits a console's changes of one versioned folder (metavc/commit): the files to write come as
 * the request's streams, named by their path. Each file must be at the version the server holds
 * (none for a new file); a file changed on the server since the console's copy was synced refuses
 * the whole commit, so the console syncs and commits again. With promote, the new version is a
 * promoted one (see PromotionService). Other consoles are told to sync.
 */
class CommitHandler implements IWebServiceHandler<CommitRequest> {

	static final String SYNC_TYPE = "admin.console"; //$NON-NLS-1$

	public IDeliveryWebServiceResponse handle(CommitRequest request, Map<String, byte[]> streams) throws Exception {
		CommitResponse response = new CommitResponse();
		if (request.getSyncType() != null && !SYNC_TYPE.equals(request.getSyncType()))
			return MetaAreaObjects.error(response, CommitMetaError.INVALID_SYNCTYPE.code(), "Unknown sync type " + request.getSyncType()); //$NON-NLS-1$
		String folder = request.getDirectoryPath();
		if (folder == null || !folder.startsWith(MetaStore.META_AREA + "/")) //$NON-NLS-1$
			return MetaAreaObjects.error(response, CommitMetaError.UNKNOWN.code(), "Not a folder of the meta area: " + folder); //$NON-NLS-1$
		MetaStore store = MetaStore.getInstance();
		String version;
		synchronized (store) {
			Map<String, byte[]> write = new HashMap<String, byte[]>();
			Set<String> remove = new HashSet<String>();
			Set<VCFile> files = new HashSet<VCFile>();
			if (request.getFilesToWrite() != null)
				files.addAll(request.getFilesToWrite());
			if (request.getFilesToRemove() != null)
				files.addAll(request.getFilesToRemove());
			for (VCFile file : files) {
				String path = file.getPath();
				if (!path.startsWith(folder + "/") || path.endsWith("/" + MetaStore.HISTORY)) //$NON-NLS-1$ //$NON-NLS-2$
					return MetaAreaObjects.error(response, CommitMetaError.UNKNOWN.code(), path + " is not a file of " + folder); //$NON-NLS-1$
				String held = store.getFileVersion(path);
				if (!Objects.equals(held, file.getVersion()))
					return MetaAreaObjects.error(response, CommitMetaError.UNKNOWN.code(), path + " was changed on the server (version " + held + ", this copy: " //$NON-NLS-1$ //$NON-NLS-2$
							+ file.getVersion() + "); synchronize and commit again"); //$NON-NLS-1$
				String name = path.substring(folder.length() + 1);
				if (request.getFilesToWrite() != null && request.getFilesToWrite().contains(file)) {
					byte[] content = streams.get(path);
					if (content == null)
						return MetaAreaObjects.error(response, CommitMetaError.ZIP_OUTPUT_ERROR.code(), "No content sent for " + path); //$NON-NLS-1$
					write.put(name, content);
				} else {
					remove.add(name);
				}
			}
			boolean promote = request.getPromote() != null;
			if (files.isEmpty() && !promote)
				return MetaAreaObjects.ok(response);
			version = store.commit(folder, write, remove, request.getAuthentication().getUser(), request.getComment(), promote);
			if (promote)
				PromotionService.getInstance().promoted(folder, version, request.getBuildOnPromote() != null);
		}
		MetaStore.publishSync(request.getOriginatorID());
		return MetaAreaObjects.ok(response);
	}
}
