package com.privavik.pulse.server.delivery.ws;

import com.privavik.pulse.common.delivery.ws.IDeliveryWebServiceResponse;
import com.privavik.pulse.common.delivery.ws.metavc.RetrieveFileRequest;
import com.privavik.pulse.common.delivery.ws.metavc.RetrieveFileResponse;
import com.privavik.pulse.common.delivery.ws.metavc.RetrieveFileResponse.RetrieveFileError;

import java.io.ByteArrayInputStream;
import java.util.Map;

/**
 * Sends a file of a versioned folder (metavc/version) at a version, or as it is now when no version
 * is asked for or latestFromServer is set: its bytes, raw. A file or version the server doesn't
 * hold is answered with an error status.
 */
class RetrieveFileHandler implements IWebServiceHandler<RetrieveFileRequest> {

	public IDeliveryWebServiceResponse handle(RetrieveFileRequest request, Map<String, byte[]> streams) throws Exception {
		RetrieveFileResponse response = new RetrieveFileResponse();
		String folder = request.getVersionedRootPath();
		String version = request.getLatestFromServer() ? null : request.getVersion();
		MetaStore store = MetaStore.getInstance();
		byte[] content = null;
		if (folder != null && folder.startsWith(MetaStore.META_AREA + "/") && request.getFilePath() != null) { //$NON-NLS-1$
			synchronized (store) {
				content = store.read(folder, request.getFilePath(), version);
				response.setVersion(version != null ? version : store.getFileVersion(folder + "/" + request.getFilePath())); //$NON-NLS-1$
			}
		}
		if (content == null)
			return MetaAreaObjects.error(response, RetrieveFileError.UNKNOWN.code(), folder + "/" + request.getFilePath() //$NON-NLS-1$
					+ (version == null ? " is not on the server" : " has no version " + version)); //$NON-NLS-1$ //$NON-NLS-2$
		response.setStream(new ByteArrayInputStream(content), content.length);
		return response;
	}
}
