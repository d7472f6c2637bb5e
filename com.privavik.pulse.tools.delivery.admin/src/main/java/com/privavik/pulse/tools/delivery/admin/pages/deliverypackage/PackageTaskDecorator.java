/*
 * Supplies a short subtitle for a delivery package's workspace task, derived from the task's
 * stored content. initialize must come first to bind the task and its owning package. getSubtitle
 * then returns a fixed origin text for tasks that come from a policy or principal package. For
 * other tasks it chooses by type: it reads the task content through the package's or the
 * environmental policy's versioned content provider and summarizes it, for example by counting XML
 * elements or non-comment lines. The type-based result is cached in subtitle until modelReloaded
 * clears it.
 */
package com.privavik.pulse.tools.delivery.admin.pages.deliverypackage;

import com.privavik.pulse.client.metavc.model.AdminConsoleRoot;
import com.privavik.pulse.common.delivery.model.IDValue;
import com.privavik.pulse.common.delivery.model.IModelDecorator;
import com.privavik.pulse.common.delivery.model.IVersionedContentProvider;
import com.privavik.pulse.common.delivery.model.ModelObject;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackagePolicies;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageWorkspaceTask;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageWorkspaceTaskType;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.model.policy.EnvironmentalPolicy;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.MessageFormat;
import java.util.logging.Level;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;

public class PackageTaskDecorator implements IModelDecorator {

	private DeliveryPackageWorkspaceTask workspaceTask;
	/**
	 * Cached type-based subtitle, where null means it is not yet computed. An empty string from a
	 * failed read is cached too and stays until modelReloaded.
	 */
	private String subtitle;
	private DeliveryPackage parent;

	public PackageTaskDecorator() {
	}

	@Override
	public void initialize(ModelObject object, Object data) {
		workspaceTask = (DeliveryPackageWorkspaceTask) object;
		parent = (DeliveryPackage) data;
	}

	public String getSubtitle() {
		if (subtitle != null)
			return subtitle;
		// Origin texts take precedence over the task type and are returned without touching the
		// cache or the task content.
		if (workspaceTask.isFromPolicy())
			return "from environmental policy";
		if (workspaceTask.isFromPrincipal())
			return "from principal package";
		switch (workspaceTask.getType()) {
		case PROJECT_SET:
			subtitle = readProjects();
			return subtitle;
		case PREFERENCES:
			subtitle = readPreferences();
			return subtitle;
		case ARBITRARY_FILE:
			subtitle = readPath();
			return subtitle;
		case CLASS:
			subtitle = readClassName();
			return subtitle;
		case GIT_PROJECTS:
			subtitle = readGitRepositories();
			return subtitle;
		case TARGET_PLATFORM:
			subtitle = readTargetPlatform();
			return subtitle;
		case ADD_TASK:
			subtitle = "Create a new workspace task";
			return subtitle;
		case UNKNOWN:
			subtitle = "Custom workspace task";
			return subtitle;
		}
		// Reached only for a type not covered by the cases above; this empty result is not cached.
		return "";
	}

	// Parser factory that does not resolve external entities or DTDs
	private static DocumentBuilderFactory createDocumentBuilderFactory()
			throws ParserConfigurationException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		factory.setExpandEntityReferences(false);
		return factory;
	}

	/**
	 * Counts every repository element anywhere in the document: 0 gives 0 Git repositories, 1
	 * gives the singular text, and 3 gives 3 Git repositories. A parse failure logs a warning and
	 * returns Not valid XML; the stream is closed in finally either way.
	 */
	private String readGitRepositories() {
		InputStream stream = getTaskStream(workspaceTask);
		if (stream == null)
			return "";
		Document doc = null;
		try {
			doc = createDocumentBuilderFactory().newDocumentBuilder()
					.parse(stream);
		} catch (Exception e) {
			DeliveryLog.io().log(
					Level.WARNING,
					"Could not read target platform " + workspaceTask.getPath(),
					e);
			return "Not valid XML";
		} finally {
			closeStream(stream);
		}
		if (doc == null)
			return "";

		int size = doc.getElementsByTagName("repository").getLength();
		if (size != 1) {
			return MessageFormat.format("{0} Git repositories", size);
		} else {
			return "1 Git repository";
		}
	}

	/**
	 * Same flow as readGitRepositories, but counts target-platform elements, so 2 gives 2 target
	 * platforms.
	 */
	private String readTargetPlatform() {
		InputStream stream = getTaskStream(workspaceTask);
		if (stream == null)
			return "";
		Document doc = null;
		try {
			doc = createDocumentBuilderFactory().newDocumentBuilder()
					.parse(stream);
		} catch (Exception e) {
			DeliveryLog.io().log(
					Level.WARNING,
					"Could not read target platform "
							+ workspaceTask.getPath(), e);
			return "Not valid XML";
		} finally {
			closeStream(stream);
		}
		if (doc == null)
			return "";

		int size = doc.getElementsByTagName("target-platform").getLength();
		if (size != 1) {
			return MessageFormat.format("{0} target platforms", size);
		} else {
			return "1 target platform";
		}
	}

	/**
	 * Delegates to ClassTaskLoader with this class's class loader, passing the file resolved for
	 * the task instead of a stream.
	 */
	private String readClassName() {
		ClassTaskLoader loader = new ClassTaskLoader(getClass()
				.getClassLoader());
		return loader.readClassName(getTaskFile());
	}

	/**
	 * Counts every line that does not start with #, blank lines included, so a comment line plus
	 * two entries gives 2 preference nodes. The reader decodes with the platform default charset.
	 * On an IOException a warning is logged and the empty string is returned.
	 */
	private String readPreferences() {
		InputStream stream = getTaskStream(workspaceTask);
		if (stream == null)
			return "";
		BufferedReader reader = new BufferedReader(
				new InputStreamReader(stream));
		int size = 0;
		try {
			String line = "";
			while ((line = reader.readLine()) != null) {
				if (!line.startsWith("#"))
					size++;
			}
			return MessageFormat.format("{0} preference nodes", size);
		} catch (IOException e) {
			DeliveryLog.io().log(
					Level.WARNING,
					"Could not read task " + workspaceTask.getPath(), e);
		} finally {
			closeStream(stream);
		}
		return "";
	}

	/**
	 * Counts project and workingSets elements over the whole document; 2 workingSets and 5 project
	 * elements give 2 working sets; 5 projects.
	 */
	private String readProjects() {
		InputStream stream = getTaskStream(workspaceTask);
		if (stream == null)
			return "";
		Document doc = null;
		try {
			doc = createDocumentBuilderFactory().newDocumentBuilder()
					.parse(stream);
		} catch (Exception e) {
			DeliveryLog.io().log(
					Level.WARNING,
					"Could not read task " + workspaceTask.getPath(), e);
			return "Not valid XML";
		} finally {
			closeStream(stream);
		}
		if (doc == null)
			return "";
		int projects = doc.getElementsByTagName("project").getLength();
		int workingsets = doc.getElementsByTagName("workingSets").getLength();
		return MessageFormat.format("{0} working sets; {1} projects",
				workingsets, projects);
	}

	/**
	 * Only the first line matters: if it starts with #, the rest of the line goes to formatFlags.
	 * Otherwise, and for an empty file or any exception, the result is Invalid arbitrary file.
	 * Unlike the other readers, this one decodes as UTF-8 and closes the stream through the
	 * reader.
	 */
	private String readPath() {
		InputStream stream = getTaskStream(workspaceTask);
		if (stream == null)
			return "";
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					stream, "UTF-8"));
			try {
				String line = reader.readLine();
				if (line != null) {
					if (line.startsWith("#")) { //$NON-NLS-1$
						return formatFlags(line.substring(1));
					}
				}
			} finally {
				reader.close();
			}
		} catch (Exception e) {
		}
		return "Invalid arbitrary file";
	}

	/**
	 * A flag string with no ) is returned unchanged unless it starts with (. If it has a ), it
	 * must start with ( and the bracketed prefix must contain a |; the text after ) is then shown
	 * first. For example, (a|b)dir/file.txt gives dir/file.txt / (a|b), while (ab)x or (a|b gives
	 * Invalid arbitrary file.
	 */
	private String formatFlags(String flagString) {
		try {
			int index = flagString.indexOf(')');
			if (index == -1) {
				if (flagString.startsWith("("))
					return "Invalid arbitrary file";
				else
					return flagString;
			} else {
				if (!flagString.startsWith("("))
					return "Invalid arbitrary file";
				String prefix = flagString.substring(0, index + 1);
				if (!prefix.contains("|"))
					return "Invalid arbitrary file";
				return flagString.substring(index + 1) + " / " + prefix;
			}
		} catch (Exception e) {
		}
		return "Invalid arbitrary file";
	}

	/**
	 * A failure to close is logged only at FINE and does not change the subtitle.
	 */
	private static void closeStream(InputStream stream) {
		try {
			stream.close();
		} catch (IOException e) {
			DeliveryLog.io().log(Level.FINE, "Could not close task stream", e);
		}
	}

	/**
	 * Resolves the task path against the environmental policy's content provider for policy tasks,
	 * and against the owning package's provider otherwise; both are cast to
	 * IVersionedContentProvider. An IOException is logged and yields null, which each reader above
	 * turns into an empty subtitle.
	 */
	protected InputStream getTaskStream(DeliveryPackageWorkspaceTask task) {
		InputStream stream = null;
		try {
			if (task.isFromPolicy()) {
				stream = ((IVersionedContentProvider) getEnvironmentalPolicy(
						parent).getContentProvider()).getStream(task.getPath());
			} else {
				stream = ((IVersionedContentProvider) parent
						.getContentProvider()).getStream(task.getPath());
			}
		} catch (IOException e) {
			DeliveryLog.io().log(Level.WARNING,
					"Could not read task " + task.getPath(), e);
		}
		return stream;
	}

	/**
	 * Chooses a provider the same way as getTaskStream, but resolves the path to a File through
	 * getFileFor.
	 */
	protected File getTaskFile() {
		File file;
		if (workspaceTask.isFromPolicy()) {
			file = ((IVersionedContentProvider) getEnvironmentalPolicy(parent)
					.getContentProvider()).getFileFor(workspaceTask.getPath());
		} else {
			file = ((IVersionedContentProvider) parent.getContentProvider())
					.getFileFor(workspaceTask.getPath());
		}
		return file;
	}

	/**
	 * Looks up the environmental policy by the id held in the package's policies; returns null
	 * when the package has no policies or no policy id.
	 */
	private EnvironmentalPolicy getEnvironmentalPolicy(DeliveryPackage parent) {
		DeliveryPackagePolicies policies = parent.getPolicies();
		if (policies != null) {
			IDValue value = policies.getEnvironmentalPolicy();
			if (value != null) {
				return AdminConsoleRoot.getRoot().getEnvironmentalPolicy(
						value.getId());
			}
		}
		return null;
	}

	@Override
	public void modelReloaded() {
		subtitle = null;
	}
}
