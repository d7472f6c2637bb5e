/*
 * Workspace task whose type is fixed as ADD_TASK and whose path is always null, overriding
 * whatever the inherited task would otherwise report.
 */
package com.privavik.pulse.tools.delivery.admin.model;

import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageWorkspaceTask;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageWorkspaceTaskType;

public class AddWorkspaceTaskItem extends DeliveryPackageWorkspaceTask {

	@Override
	public DeliveryPackageWorkspaceTaskType getType() {
		return DeliveryPackageWorkspaceTaskType.ADD_TASK;
	}

	@Override
	public String getPath() {
		return null;
	}

}
