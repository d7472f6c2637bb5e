package com.privavik.pulse.server.delivery.ws;

import com.privavik.pulse.common.delivery.model.DeliveryMarshaller;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.exception.DeliverySerializationException;
import com.privavik.pulse.common.delivery.ws.IDeliveryWebServiceResponse;
import com.privavik.pulse.common.delivery.ws.api.APIImportPackageRequest;
import com.privavik.pulse.common.delivery.ws.api.APIImportPackageResponse;
import com.privavik.pulse.common.delivery.ws.api.APIImportPackagesValidationPackage;
import com.privavik.pulse.common.delivery.ws.api.APIImportPackagesValidationResponse;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeSet;

/**
 * Answers api/import/packages for an uploaded export zip (APIExportPackagesHandler): each package
 * in it becomes the next version of its folder in the meta area (a new package where this server
 * has none of that id), with the exported files and no others, promoted when the request says so
 * and the server's licences allow it (APIPromotePackageHandler.Licenses).
 * An export whose packages need packs or libraries that this server lacks (see
 * APIImportPackagesValidationHandler) is refused whole. The upload is removed once imported; the
 * consoles are told to sync.
 */
class APIImportPackageHandler implements IWebServiceHandler<APIImportPackageRequest> {

	public IDeliveryWebServiceResponse handle(APIImportPackageRequest request, Map<String, byte[]> streams) throws Exception {
		APIImportPackageResponse response = new APIImportPackageResponse();
		File export = UploadStore.getInstance().getFile(request.getFileIdentifier());
		if (export == null)
			return MetaAreaObjects.noUpload(response, request.getFileIdentifier());
		MetaStore store = MetaStore.getInstance();
		synchronized (store) {
			SortedMap<String, SortedMap<String, byte[]>> packages;
			try {
				StringBuilder serverVersion = new StringBuilder();
				packages = APIExportPackagesHandler.read(export, serverVersion);
				APIImportPackagesValidationResponse validation = new APIImportPackagesValidationResponse();
				if (!APIImportPackagesValidationHandler.validate(packages, serverVersion.toString(), validation)) {
					StringBuilder missing = new StringBuilder();
					for (APIImportPackagesValidationPackage needs : validation.getPackagesValidation()) {
						if (!needs.getMissingPacks().isEmpty() || !needs.getRequiredLibraries().isEmpty())
							missing.append(missing.length() == 0 ? "" : ", ").append(needs.getPackageId()); //$NON-NLS-1$ //$NON-NLS-2$
					}
					return MetaAreaObjects.error(response, 0, "Packages " + missing //$NON-NLS-1$
							+ " need packs or libraries that this server lacks (see api/import/packages/validation)"); //$NON-NLS-1$
				}
				if (request.shouldPromote()) {
					APIPromotePackageHandler.Licenses licenses = new APIPromotePackageHandler.Licenses();
					for (SortedMap<String, byte[]> files : packages.values()) {
						if (!licenses.allow(response,
								DeliveryMarshaller.getInstance().unmarshalFromByteArray(DeliveryPackage.class, files.get(MetaAreaObjects.PACKAGE), false)))
							return response;
					}
				}
			} catch (IOException | DeliverySerializationException e) {
				return MetaAreaObjects.error(response, 0, e.getMessage());
			}
			for (Map.Entry<String, SortedMap<String, byte[]>> imported : packages.entrySet()) {
				String folder = MetaAreaObjects.PACKAGES + "/" + imported.getKey(); //$NON-NLS-1$
				Set<String> remove = new TreeSet<String>(APIExportPackagesHandler.listFiles(folder).keySet());
				remove.removeAll(imported.getValue().keySet());
				String version = store.commit(folder, imported.getValue(), remove, AdminLoginHandler.getUser(request), "Imported", //$NON-NLS-1$
						request.shouldPromote());
				if (request.shouldPromote())
					PromotionService.getInstance().promoted(folder, version, false);
			}
		}
		UploadStore.getInstance().remove(request.getFileIdentifier().getKey());
		MetaStore.publishSync(null);
		return MetaAreaObjects.ok(response);
	}
}
