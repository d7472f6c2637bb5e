package com.privavik.pulse.server.delivery.ws;

import com.privavik.pulse.common.delivery.model.license.License;
import com.privavik.pulse.common.delivery.ws.IDeliveryWebServiceResponse;
import com.privavik.pulse.common.delivery.ws.license.DeleteLicenseRequest;
import com.privavik.pulse.common.delivery.ws.license.DeleteLicenseResponse;
import com.privavik.pulse.server.delivery.license.LicensesServices;
import com.privavik.pulse.server.delivery.license.LicensesServices.LicenseListener;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Answers licenses/delete: the licence file whose licence has that id leaves the licence store
 * (AddLicenseHandler.LICENSES, each file read as LicensesServices reads it) with its copy for the
 * consoles (licenses/FILE-NAME/license.xml), and the consoles are told to sync. An id that names no
 * valid licence of the store is refused with INVALID_LICENSE_ID.
 */
class DeleteLicenseHandler implements IWebServiceHandler<DeleteLicenseRequest> {

	public IDeliveryWebServiceResponse handle(DeleteLicenseRequest request, Map<String, byte[]> streams) throws Exception {
		DeleteLicenseResponse response = new DeleteLicenseResponse();
		MetaStore store = MetaStore.getInstance();
		synchronized (store) {
			File[] files = store.getFile(AddLicenseHandler.LICENSES).listFiles(File::isFile);
			for (File file : files == null ? new File[0] : files) {
				License license = null;
				try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
					LicenseListener listener = LicensesServices.getInstance().new LicenseListener();
					LicensesServices.getInstance().secureRead(in, listener);
					license = listener.getLicense();
				} catch (Exception e) {
					Logger.getLogger(getClass().getName()).log(Level.WARNING, "Invalid license [" + file + "]", e); //$NON-NLS-1$ //$NON-NLS-2$
				}
				if (license != null && request.getLicenseId() != null && request.getLicenseId().equals(license.getId())) {
					file.delete();
					store.removeFile("licenses/" + file.getName().replaceFirst("\\.[^.]*$", "") + "/license.xml"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
					MetaStore.publishSync(null);
					return MetaAreaObjects.ok(response);
				}
			}
		}
		return MetaAreaObjects.error(response, DeleteLicenseResponse.INVALID_LICENSE_ID, "No license " + request.getLicenseId()); //$NON-NLS-1$
	}
}
