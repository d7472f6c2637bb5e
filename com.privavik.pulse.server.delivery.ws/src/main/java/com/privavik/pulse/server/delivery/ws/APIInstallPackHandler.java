package com.privavik.pulse.server.delivery.ws;

import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePack;
import com.privavik.pulse.common.delivery.ws.IDeliveryWebServiceResponse;
import com.privavik.pulse.common.delivery.ws.api.APIInstallPackRequest;
import com.privavik.pulse.common.delivery.ws.api.APIInstallPackResponse;
import com.privavik.pulse.common.delivery.ws.event.AlertEvent;
import com.privavik.pulse.server.delivery.common.EventsService;

import java.io.File;
import java.util.Map;
import java.util.logging.Level;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Answers api/pack/install: takes the pack file uploaded under the request's identifier and
 * installs the version it brings (SoftwarePackStore) in the background. The answer only says that
 * the install started, as does an active alert whose background task is the request's id; at the
 * end that alert becomes inactive with the install's status (an error with the reason when the file is refused), followed by a
 * sync of the consoles.
 */
class APIInstallPackHandler implements IWebServiceHandler<APIInstallPackRequest> {

	static final String TASK_TYPE = "pack.install"; //$NON-NLS-1$

	public IDeliveryWebServiceResponse handle(final APIInstallPackRequest request, Map<String, byte[]> streams) throws Exception {
		APIInstallPackResponse response = new APIInstallPackResponse();
		final File file = request.getUploadedAt() == null ? null : UploadStore.getInstance().getFile(request.getUploadedAt());
		if (file == null)
			return MetaAreaObjects.error(response, 0, "No finished upload holds the pack file of " + request.getPackID()); //$NON-NLS-1$
		final AlertEvent event = AlertsHandler.publishTaskAlert(TASK_TYPE, request.getRequestID(), System.currentTimeMillis(), -1,
				new Status(IStatus.INFO, AdminLoginHandler.PLUGIN_ID, "Installing pack " + request.getPackID())); //$NON-NLS-1$
		new Thread("Install pack " + request.getPackID()) { //$NON-NLS-1$
			@Override
			public void run() {
				IStatus result = install(file, request);
				event.getAlert().setStatus(result);
				event.getAlert().setProgress(1);
				event.getAlert().setStoppedAt(System.currentTimeMillis());
				EventsService.getInstance().update(event);
				MetaStore.publishSync(null);
			}
		}.start();
		return MetaAreaObjects.ok(response);
	}

	static IStatus install(File file, APIInstallPackRequest request) {
		try {
			SoftwarePack pack = new SoftwarePackStore(MetaStore.getInstance()).install(file, request.getPackID(), request.isOverwrite());
			DeliveryLog.io().log(Level.INFO, "Installed version " + pack.getLatestVersion().getVersion() + " of pack " + pack.getId()); //$NON-NLS-1$ //$NON-NLS-2$
			return new Status(IStatus.OK, AdminLoginHandler.PLUGIN_ID, "Installed pack " + pack.getId()); //$NON-NLS-1$
		} catch (SoftwarePackStore.PackRefusedException e) {
			DeliveryLog.io().log(Level.WARNING, e.getMessage());
			return ServerDataFiles.error(0, e.getMessage());
		} catch (Exception e) {
			DeliveryLog.io().log(Level.SEVERE, "Unable to install pack " + request.getPackID(), e); //$NON-NLS-1$
			return new Status(IStatus.ERROR, AdminLoginHandler.PLUGIN_ID, "Unable to install pack " + request.getPackID() + ": " + e.getMessage(), e); //$NON-NLS-1$ //$NON-NLS-2$
		} finally {
			UploadStore.getInstance().remove(request.getUploadedAt().getKey());
		}
	}
}
