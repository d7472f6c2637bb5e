package com.privavik.pulse.server.delivery.ws;

import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageWorkspaceTask;
import com.privavik.pulse.common.delivery.ws.IDeliveryWebServiceResponse;
import com.privavik.pulse.common.delivery.ws.cloud.WorkspaceTaskDownloadRequest;
import com.privavik.pulse.common.delivery.ws.cloud.WorkspaceTaskDownloadResponse;

import java.io.ByteArrayInputStream;
import java.util.Map;

/**
 * Answers workspacetask/download with the file of one of a package's workspace tasks, named by its
 * file name (the last segment of the task's path in the package folder), at the package's current
 * version. An unknown package or task is refused.
 */
class WorkspaceTaskDownloadHandler implements IWebServiceHandler<WorkspaceTaskDownloadRequest> {

	public IDeliveryWebServiceResponse handle(WorkspaceTaskDownloadRequest request, Map<String, byte[]> streams) throws Exception {
		WorkspaceTaskDownloadResponse response = new WorkspaceTaskDownloadResponse();
		DeliveryPackage deliveryPackage = MetaAreaObjects.getPackage(request.getPackageGuid());
		if (deliveryPackage == null)
			return MetaAreaObjects.packageNotFound(response, request.getPackageGuid());
		if (deliveryPackage.getWorkspaceTasks() != null && deliveryPackage.getWorkspaceTasks().getTasks() != null) {
			for (DeliveryPackageWorkspaceTask task : deliveryPackage.getWorkspaceTasks().getTasks()) {
				String path = task.getPath();
				if (path != null && path.substring(path.lastIndexOf('/') + 1).equals(request.getFileName())) {
					byte[] content = MetaStore.getInstance().read(MetaAreaObjects.PACKAGES + "/" + deliveryPackage.getId(), path, null); //$NON-NLS-1$
					if (content != null) {
						response.setStream(new ByteArrayInputStream(content), content.length);
						return response;
					}
				}
			}
		}
		return MetaAreaObjects.error(response, 0, "Package " + deliveryPackage.getId() + " has no workspace task " + request.getFileName()); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
