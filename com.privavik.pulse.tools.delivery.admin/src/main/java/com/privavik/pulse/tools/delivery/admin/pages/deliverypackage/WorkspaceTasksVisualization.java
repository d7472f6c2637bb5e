/*
 * Renders workspace tasks as titled table rows for a PackageWorkspaceSection. The title is a
 * pattern chosen by task type, either from the dashboard configuration or a fixed string, with {0}
 * filled by the last segment of the task path. The subtitle comes from a PackageTaskDecorator
 * fetched for the section's model object. The image is a type-specific key resolved through the
 * configuration at the fixed image size. The title font is created once and reused.
 */
package com.privavik.pulse.tools.delivery.admin.pages.deliverypackage;

import com.privavik.pulse.client.trans.ui.TitledItemTransTableVisualization;
import com.privavik.pulse.common.delivery.model.ImageSize;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageWorkspaceTask;
import com.privavik.pulse.installer.annotation.ImageKey;
import com.privavik.pulse.tools.delivery.admin.container.AdminConsoleKeys;
import com.privavik.pulse.tools.delivery.admin.internal.Activator;
import com.privavik.pulse.tools.delivery.admin.model.PackageCapabilityKeys;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;

import java.text.MessageFormat;

import org.eclipse.core.runtime.Path;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;

public class WorkspaceTasksVisualization extends
		TitledItemTransTableVisualization<DeliveryPackageWorkspaceTask> {

	private final IAdminDashboard dashboard;
	private final ImageSize imageSize;
	private Font titleFont;

	private PackageWorkspaceSection parentSection;

	protected WorkspaceTasksVisualization(IAdminDashboard dashboard,
			ImageSize imageSize, PackageWorkspaceSection parentSection) {
		// The image width also goes to the base table visualization, along with the table id and
		// the dashboard branding.
		super("workspacetasks", dashboard.getBranding(), imageSize.getX());
		this.dashboard = dashboard;
		this.imageSize = imageSize;
		this.parentSection = parentSection;
	}

	protected int getStyleBits() {
		// Lets the table select several tasks at once.
		return SWT.MULTI;
	}

	protected String getTitle(DeliveryPackageWorkspaceTask task) {
		String title = "";
		switch (task.getType()) {
		case PROJECT_SET:
			title = dashboard.getConfiguration().get(
					PackageDetailsKeys.WORKSPACE_TASKS_TYPE_PROJECT_SET);
			break;
		case PREFERENCES:
			title = dashboard.getConfiguration().get(
					PackageDetailsKeys.WORKSPACE_TASKS_TYPE_PREFERENCES);
			break;
		case ARBITRARY_FILE:
			title = "Workspace file from {0}";
			break;
		case CLASS:
			title = dashboard.getConfiguration().get(
					PackageDetailsKeys.WORKSPACE_TASKS_TYPE_CLASS);
			break;
		case GIT_PROJECTS:
			title = "Git projects from {0}";
			break;
		case TARGET_PLATFORM:
			title = "Target platform from {0}";
			break;
		case ADD_TASK:
			title = dashboard.getConfiguration().get(
					PackageDetailsKeys.WORKSPACE_TASKS_TYPE_ADD_TASK);
			break;
		case UNKNOWN:
			title = dashboard.getConfiguration().get(
					PackageDetailsKeys.WORKSPACE_TASKS_TYPE_UNKNOWN);
			break;
		}
		// Without a path the pattern is returned unformatted, so any {0} in it is shown literally.
		if (task.getPath() == null)
			return title;
		Path taskPath = new Path(task.getPath());
		String lastSegment = taskPath.lastSegment();
		// For example, "Target platform from {0}" with path workspace/team.target gives "Target
		// platform from team.target". Single quotes in a configured pattern act as MessageFormat
		// quoting.
		return MessageFormat.format(title, lastSegment);
	}

	protected String getSubtitle(DeliveryPackageWorkspaceTask task) {
		PackageTaskDecorator decorator = task
				.getDecorator(PackageTaskDecorator.class,
						parentSection.getModelObject());
		return decorator.getSubtitle();
	}

	protected Image getImage(DeliveryPackageWorkspaceTask task) {
		// pick the icon key for the task type
		ImageKey imageKey = null;
		switch (task.getType()) {
		case PROJECT_SET:
			imageKey = PackageCapabilityKeys.PROJECTS_ICON;
			break;
		case PREFERENCES:
			imageKey = PackageCapabilityKeys.PREFERENCES_ICON;
			break;
		case ARBITRARY_FILE:
			imageKey = PackageCapabilityKeys.ARBITRARY_FILE_ICON;
			break;
		case CLASS:
			imageKey = PackageDetailsKeys.WORKSPACE_CLASS_ICON;
			break;
		case GIT_PROJECTS:
			imageKey = PackageCapabilityKeys.GIT_ICON;
			break;
		case TARGET_PLATFORM:
			imageKey = PackageCapabilityKeys.TARGET_PLATFORM_ICON;
			break;
		case ADD_TASK:
			imageKey = AdminConsoleKeys.ADD_WORKSPACE_TASK_IMAGE;
			break;
		case UNKNOWN:
			imageKey = PackageDetailsKeys.WORKSPACE_UNKNOWN_ICON;
		}
		// No image when the task type matched none of the cases.
		if (imageKey == null)
			return null;
		return Activator.getImage(imageSize,
				dashboard.getConfiguration().get(imageKey));
	}

	@Override
	protected Font getTitleFont(DeliveryPackageWorkspaceTask item) {
		// Created on first use, because the table only exists once the viewer is built, and then
		// shared by every row.
		if (titleFont == null) {
			titleFont = dashboard.getToolkit().createManagedFont(
					viewer.getTable(), SWT.NORMAL, 1);
		}
		return titleFont;
	}

}
