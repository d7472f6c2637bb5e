/*
 * Resolves an assistance-request id to a zip under the MetaStore's SupportBundles.ZIPS area and
 * streams that file back, falling back to an error status when it is absent.
 */
package com.privavik.pulse.server.delivery.ws;

import com.privavik.pulse.common.delivery.ws.IDeliveryWebServiceResponse;
import com.privavik.pulse.common.delivery.ws.support.DownloadSupportBundleRequest;
import com.privavik.pulse.common.delivery.ws.support.DownloadSupportBundleResponse;

import java.io.File;
import java.io.FileInputStream;
import java.util.Map;

/**
 * Answers /support/bundle/download with the bundle of an assistance request, raw; without one the
 * status says so.
 */
class DownloadSupportBundleHandler implements IWebServiceHandler<DownloadSupportBundleRequest> {

	public IDeliveryWebServiceResponse handle(DownloadSupportBundleRequest request, Map<String, byte[]> streams) throws Exception {
		DownloadSupportBundleResponse response = new DownloadSupportBundleResponse();
		// The path is ZIPS followed by the id plus ".zip", so id 42 resolves to ZIPS + "42.zip".
		File zip = MetaStore.getInstance().getFile(SupportBundles.ZIPS + request.getSupportBundleId() + ".zip"); //$NON-NLS-1$
		// A missing path, or a directory of that name, gets the code -1 error instead of a stream
		// sized by zip.length().
		if (zip.isFile())
			response.setStream(new FileInputStream(zip), zip.length());
		else
			response.setStatus(ServerDataFiles.error(-1, "No bundle of assistance request " + request.getSupportBundleId())); //$NON-NLS-1$
		return response;
	}
}
