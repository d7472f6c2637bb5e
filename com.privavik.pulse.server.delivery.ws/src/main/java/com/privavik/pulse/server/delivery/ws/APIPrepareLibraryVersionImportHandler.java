package com.privavik.pulse.server.delivery.ws;

import com.privavik.pulse.common.delivery.model.thirdparty.ThirdPartyLibrary;
import com.privavik.pulse.common.delivery.model.thirdparty.ThirdPartyLibraryVersion;
import com.privavik.pulse.common.delivery.ws.IDeliveryWebServiceResponse;
import com.privavik.pulse.common.delivery.ws.api.APIPrepareLibraryVersionImportRequest;
import com.privavik.pulse.common.delivery.ws.api.APIPrepareLibraryVersionImportResponse;

import java.util.Map;
import java.util.UUID;

/**
 * Answers api/library/version/prepare with the library version to import, which the caller fills
 * and sends back to api/library/version/finalize with its upload: for a library of the meta area
 * (by id or title), a copy of its latest version at the new version; for a name that is no
 * library, the first version of a new library of that title. A version the library has already is
 * refused with CODE_ALREADY_EXISTS.
 */
class APIPrepareLibraryVersionImportHandler implements IWebServiceHandler<APIPrepareLibraryVersionImportRequest> {

	public IDeliveryWebServiceResponse handle(APIPrepareLibraryVersionImportRequest request, Map<String, byte[]> streams) throws Exception {
		APIPrepareLibraryVersionImportResponse response = new APIPrepareLibraryVersionImportResponse();
		if (request.getVersion() == null || request.getGuidOrName() == null || request.getGuidOrName().trim().isEmpty())
			return MetaAreaObjects.error(response, 0, "Name the library (guid-or-name) and the version to import"); //$NON-NLS-1$
		ThirdPartyLibrary library = MetaAreaObjects.findLibrary(request.getGuidOrName());
		ThirdPartyLibraryVersion version = library == null ? null : library.getLatestVersion();
		if (library != null && MetaAreaObjects.hasVersion(library, request.getVersion()))
			return MetaAreaObjects.error(response, APIPrepareLibraryVersionImportResponse.CODE_ALREADY_EXISTS,
					"Library " + library.getId() + " has version " + request.getVersion() + " already"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		if (version == null) {
			version = new ThirdPartyLibraryVersion();
			version.setId(library != null ? library.getId() : "library-" + UUID.randomUUID()); //$NON-NLS-1$
			version.setTitle(library != null ? library.getTitle() : request.getGuidOrName().trim());
		}
		version.setParent(null);
		version.setVersion(request.getVersion());
		response.setLibraryVersion(version);
		return MetaAreaObjects.ok(response);
	}
}
