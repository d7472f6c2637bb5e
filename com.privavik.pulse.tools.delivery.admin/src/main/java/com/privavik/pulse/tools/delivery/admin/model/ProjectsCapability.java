/*
 * Workspace capability for project-set tasks: its detail text totals the projects and working sets
 * found in the package's project-set files. Each file is opened through the package's content
 * provider, parsed as XML with external entity and DTD loading turned off, closed, and searched by
 * tag name; unreadable or unparsable files are skipped.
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

import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.List;
import java.util.logging.Level;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.swt.graphics.Image;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class ProjectsCapability extends WorkspaceCapability {

	public ProjectsCapability(IAdminDashboard dashboard,
			DeliveryPackage deliveryPackage) {
		super(dashboard, deliveryPackage);
	}

	@Override
	public String getTitle() {
		return dashboard.getConfiguration().get(
				PackageCapabilityKeys.PROJECTS_TITLE);
	}

	@Override
	public Image getIconImage(ImageSize size) {
		return Activator.getImage(size, dashboard.getConfiguration().get(
				PackageCapabilityKeys.PROJECTS_ICON));
	}

	@Override
	protected DeliveryPackageWorkspaceTaskType getType() {
		return DeliveryPackageWorkspaceTaskType.PROJECT_SET;
	}

	/**
	 * Example: two files with 3 and 4 project elements and one workingSets element each give a
	 * projectCount of 7 and a workingSetCount of 2.
	 */
	@Override
	protected String readDetails(List<DeliveryPackageWorkspaceTask> tasks) {
		int projectCount = 0;
		int workingSetCount = 0;
		for (DeliveryPackageWorkspaceTask task : tasks) {
			if (task.getType() == DeliveryPackageWorkspaceTaskType.PROJECT_SET) {
				InputStream content = null;
				try {
					// Same versioned-provider cast as in PreferencesCapability; a failed open
					// leaves content null and the task is skipped.
					content = ((IVersionedContentProvider) deliveryPackage
							.getContentProvider()).getStream(task.getPath());
				} catch (IOException e) {
					DeliveryLog.io().log(
							Level.WARNING,
							"Could not read task " + task.getPath(), e);
				}
				if (content == null)
					continue;
				Document xml = null;
				// A new factory is built for each file, so these settings apply to every parse.
				try {
					DocumentBuilderFactory factory = DocumentBuilderFactory
							.newInstance();
					// do not resolve external entities or DTDs
					factory.setFeature(
							"http://xml.org/sax/features/external-general-entities",
							false);
					factory.setFeature(
							"http://xml.org/sax/features/external-parameter-entities",
							false);
					factory.setFeature(
							"http://apache.org/xml/features/nonvalidating/load-external-dtd",
							false);
					factory.setExpandEntityReferences(false);
					DocumentBuilder builder = factory.newDocumentBuilder();
					xml = builder.parse(content);
				} catch (Exception e) {
					DeliveryLog.io().log(
							Level.WARNING,
							"Could not read task " + task.getPath(), e);
				} finally {
					try {
						content.close();
					} catch (IOException e) {
						// nothing more to read from this stream
					}
				}
				if (xml == null)
					continue;
				// getElementsByTagName searches the whole document at any depth, so nested project
				// elements are counted as well.
				NodeList projects = xml.getElementsByTagName("project");
				projectCount += projects.getLength();
				// Counts elements named workingSets, not the working sets listed inside them.
				NodeList workingSets = xml.getElementsByTagName("workingSets");
				workingSetCount += workingSets.getLength();
			}
		}
		// workingSetCount fills {0} and projectCount fills {1} of the configured pattern.
		return MessageFormat
				.format(dashboard
						.getConfiguration()
						.get(PackageDetailsKeys.WORKSPACE_TASKS_TYPE_PROJECT_SET_SUBTITLE),
						workingSetCount, projectCount);
	}

}
