package com.privavik.pulse.server.delivery.ws;

import com.privavik.pulse.common.delivery.ws.AbstractDeliveryWebServiceResponse;
import com.privavik.pulse.common.delivery.ws.IDeliveryWebServiceResponse;
import com.privavik.pulse.common.delivery.ws.api.APIFinalizeLibraryVersionImportRequest;
import com.privavik.pulse.common.delivery.ws.api.APIFinalizeLibraryVersionImportResponse;
import com.privavik.pulse.common.delivery.ws.library.ImportLibraryVersionRequest;

import java.util.Map;

/**
 * Answers api/library/version/finalize: the library version that api/library/version/prepare gave
 * is imported with the content uploaded for it, as the console's import does
 * (ImportLibraryVersionHandler: the upload's site/, imported-ius.xml.gz and third-party.xml into
 * the library storage, the version into the library of the meta area). The server signs no
 * library content, so no signing is scheduled.
 */
class APIFinalizeLibraryVersionImportHandler implements IWebServiceHandler<APIFinalizeLibraryVersionImportRequest> {

	public IDeliveryWebServiceResponse handle(APIFinalizeLibraryVersionImportRequest request, Map<String, byte[]> streams) throws Exception {
		ImportLibraryVersionRequest importing = new ImportLibraryVersionRequest();
		importing.setAuthentication(MetaAreaObjects.issuedKey(request));
		importing.setVersionToImport(request.getVersionToImport());
		importing.setFileIdentifier(request.getUploadIdentifier());
		APIFinalizeLibraryVersionImportResponse response = new APIFinalizeLibraryVersionImportResponse();
		response.setStatus(((AbstractDeliveryWebServiceResponse) new ImportLibraryVersionHandler().handle(importing, streams))
				.getStatus());
		return response;
	}
}
