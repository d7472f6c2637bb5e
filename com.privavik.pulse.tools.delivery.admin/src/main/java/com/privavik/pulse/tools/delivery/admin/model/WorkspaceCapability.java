/*
 * Reports whether a package capability is enabled by looking in the delivery package for workspace
 * tasks of the subclass's type. The subtitle and the enablement image both call
 * getConfiguredTasks, which filters the package's tasks by getType(). When no task matches, the
 * disabled text or disabled image comes from the dashboard. Otherwise the subclass formats details
 * from the matching tasks, or the enabled image is used.
 */
package com.privavik.pulse.tools.delivery.admin.model;

import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageWorkspaceTask;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageWorkspaceTaskType;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageWorkspaceTasks;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.graphics.Image;

public abstract class WorkspaceCapability extends PackageCapability {

	public WorkspaceCapability( IAdminDashboard dashboard, DeliveryPackage dp ) {
		super( dashboard, dp );
	}
	
	public String getSubtitle() {
		List<DeliveryPackageWorkspaceTask> tasks = getConfiguredTasks();
		if( tasks.isEmpty() )
			return dashboard.getConfiguration().get( PackageCapabilityKeys.DISABLED_DETAILS );
		else
			return readDetails( tasks );
	}

	/**
	 * Receives only a non-empty list, because getSubtitle handles the empty case itself.
	 */
	protected abstract String readDetails( List<DeliveryPackageWorkspaceTask> tasks );

	public Image getEnablementImage() {
		List<DeliveryPackageWorkspaceTask> tasks = getConfiguredTasks();
		if( tasks.isEmpty() )
			return dashboard.getImages().get( PackageCapabilityKeys.DISABLED_IMAGE );
		else
			return dashboard.getImages().get( PackageCapabilityKeys.ENABLED_IMAGE );
	}
	
	/**
	 * Builds a new list on every call; a null task container or a null task list gives an empty
	 * list, which callers read as disabled.
	 */
	protected List<DeliveryPackageWorkspaceTask> getConfiguredTasks() {
		DeliveryPackageWorkspaceTasks packageTasks = getDeliveryPackage().getWorkspaceTasks();
		List<DeliveryPackageWorkspaceTask> tasks = new ArrayList<DeliveryPackageWorkspaceTask>();
		if( packageTasks != null ) {
			List<DeliveryPackageWorkspaceTask> items = packageTasks.getTasks();
			if( items != null ) {
				for( DeliveryPackageWorkspaceTask task : items ) {
					if( task.getType() == getType() ) {
						tasks.add( task );
					}
				}
			}
		}
		return tasks;
	}

	protected abstract DeliveryPackageWorkspaceTaskType getType();
}
