/*
 * Workspace capability for preference tasks: title and icon come from configuration, and the
 * detail text counts preference entries across the package's preference tasks. For each matching
 * task it opens the task's file through the package's content provider, counts the lines not
 * starting with '#', closes the stream, and formats the total into the configured subtitle.
 */
package com.privavik.pulse.tools.delivery.admin.model;

import com.privavik.pulse.common.delivery.model.IVersionedContentProvider;
import com.privavik.pulse.common.delivery.model.ImageSize;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageWorkspaceTask;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageWorkspaceTaskType;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.tools.delivery.admin.internal.Activator;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;
import com.privavik.pulse.tools.delivery.admin.pages.deliverypackage.PackageDetailsKeys;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.MessageFormat;
import java.util.List;
import java.util.logging.Level;

import org.eclipse.swt.graphics.Image;

public class PreferencesCapability extends WorkspaceCapability {

	public PreferencesCapability(IAdminDashboard dashboard,
			DeliveryPackage deliveryPackage) {
		super(dashboard, deliveryPackage);
	}

	@Override
	public String getTitle() {
		return dashboard.getConfiguration().get(
				PackageCapabilityKeys.PREFERENCES_TITLE);
	}

	@Override
	public Image getIconImage(ImageSize size) {
		return Activator.getImage(size, dashboard.getConfiguration().get(
				PackageCapabilityKeys.PREFERENCES_ICON));
	}

	@Override
	protected DeliveryPackageWorkspaceTaskType getType() {
		return DeliveryPackageWorkspaceTaskType.PREFERENCES;
	}

	/**
	 * Example: two preference files of 5 lines with 1 comment line each, plus one unreadable file,
	 * give a prefCount of 8.
	 */
	@Override
	protected String readDetails(List<DeliveryPackageWorkspaceTask> tasks) {
		int prefCount = 0;
		for (DeliveryPackageWorkspaceTask task : tasks) {
			if (task.getType() == DeliveryPackageWorkspaceTaskType.PREFERENCES) {
				InputStream content = null;
				try {
					// The cast requires a versioned content provider; any other provider type
					// throws ClassCastException.
					content = ((IVersionedContentProvider) deliveryPackage
							.getContentProvider()).getStream(task.getPath());
				} catch (IOException e) {
					DeliveryLog.io().log(
							Level.WARNING,
							"Could not read task " + task.getPath(), e);
				}
				// A failed or null stream skips the task, so the total covers only readable files.
				if (content == null)
					continue;
				try {
					BufferedReader reader = new BufferedReader(
							new InputStreamReader(content));
					String line;
					// count every line that is not a comment
					while ((line = reader.readLine()) != null) {
						// Blank lines, and lines with spaces before the '#', are counted.
						if (!line.startsWith("#"))
							prefCount++;
					}
				} catch (IOException e) {
					// A read error keeps the lines already counted from this file.
					DeliveryLog.io().log(
							Level.WARNING,
							"Could not read task " + task.getPath(), e);
				} finally {
					try {
						// content is non-null here because null streams were skipped above.
						content.close();
					} catch (IOException e) {
						DeliveryLog.io().log(
								Level.WARNING,
								"Could not close task " + task.getPath(), e);
					}
				}
			}
		}

		// prefCount fills placeholder {0} of the configured pattern.
		return MessageFormat
				.format(dashboard
						.getConfiguration()
						.get(PackageDetailsKeys.WORKSPACE_TASKS_TYPE_PREFERENCES_SUBTITLE),
						prefCount);
	}

}
