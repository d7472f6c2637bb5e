/*
 * Builds the model of a bundled delivery package from a DOM element by walking its direct child
 * elements. Each version child becomes a version holding one software entry per child element,
 * each task child becomes a workspace task, and children with other tags are ignored. Absent
 * attributes come back as null, and an absent or unrecognised task type maps to UNKNOWN, so
 * neither case throws.
 */
package com.privavik.pulse.installer.model.delivery;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The metadata of a delivery package bundled into an installer (site/metadata.xml):
 * <pre>
 * &lt;delivery-package guid=".."&gt;
 *   &lt;version&gt;&lt;software id=".." title=".." version=".."/&gt;...&lt;/version&gt;...
 *   &lt;task filename=".." storage-alias=".." type="PREFERENCES"/&gt;...
 * &lt;/delivery-package&gt;
 * </pre>
 */
public class BundledDeliveryPackage {

	private String guid;
	private List<BundledDeliveryPackageVersion> versions = new ArrayList<BundledDeliveryPackageVersion>();
	private List<BundledDeliveryPackageWorkspaceTask> tasks = new ArrayList<BundledDeliveryPackageWorkspaceTask>();

	public String getGUID() {
		return guid;
	}

	public List<BundledDeliveryPackageVersion> getVersions() {
		return versions;
	}

	public List<BundledDeliveryPackageWorkspaceTask> getTasks() {
		return tasks;
	}

	public static BundledDeliveryPackage fromXML(Element element) {
		BundledDeliveryPackage result = new BundledDeliveryPackage();
		result.guid = attribute(element, "guid");
		for (Element child : children(element)) {
			if ("version".equals(child.getTagName())) {
				BundledDeliveryPackageVersion version = new BundledDeliveryPackageVersion();
				// Every child element of a version is read as software, whatever its tag name.
				for (Element software : children(child)) {
					version.getSoftware().add(new BundledDeliveryPackageVersionSoftware(attribute(software, "id"),
							attribute(software, "title"), attribute(software, "version")));
				}
				result.versions.add(version);
			} else if ("task".equals(child.getTagName())) {
				// A missing type gives null here and is handled apart, because Enum.valueOf throws
				// NullPointerException on null, which taskType does not catch.
				String type = attribute(child, "type");
				result.tasks.add(new BundledDeliveryPackageWorkspaceTask(attribute(child, "filename"), attribute(child, "storage-alias"),
						type == null ? BundledDeliveryPackageWorkspaceTask.WorkspaceTaskType.UNKNOWN
								: taskType(type)));
			}
		}
		return result;
	}

	/**
	 * Only element children are kept, in document order; text, comments and other nodes are
	 * skipped.
	 */
	static List<Element> children(Element element) {
		List<Element> result = new ArrayList<Element>();
		for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				result.add((Element) n);
			}
		}
		return result;
	}

	/**
	 * Gives null for an absent attribute, so callers can tell it apart from one that is present
	 * but empty.
	 */
	static String attribute(Element element, String name) {
		return element.hasAttribute(name) ? element.getAttribute(name) : null;
	}

	/**
	 * Matches the exact constant name, case included: "PREFERENCES" maps to PREFERENCES, while
	 * "preferences" or any unknown name gives UNKNOWN.
	 */
	private static BundledDeliveryPackageWorkspaceTask.WorkspaceTaskType taskType(String type) {
		try {
			return BundledDeliveryPackageWorkspaceTask.WorkspaceTaskType.valueOf(type);
		} catch (IllegalArgumentException e) {
			return BundledDeliveryPackageWorkspaceTask.WorkspaceTaskType.UNKNOWN;
		}
	}
}
