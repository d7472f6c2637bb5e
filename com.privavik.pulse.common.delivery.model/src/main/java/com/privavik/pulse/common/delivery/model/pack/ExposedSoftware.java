package com.privavik.pulse.common.delivery.model.pack;

import com.privavik.pulse.common.delivery.model.CompareUtil;
import com.privavik.pulse.common.delivery.model.ModelObject;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

import org.osgi.framework.Version;

/**
 * Software that a pack or library version offers: a name and the installable roots (versions)
 * it can be installed from. Ordered by software id.
 */
@XmlType(name = "exposed-software")
public class ExposedSoftware extends ModelObject implements Comparable<ExposedSoftware> {

	private String softwareId;
	private String name;
	private String description;
	private SortedSet<InstallableRoot> installableRoots;

	@XmlAttribute(name = "software-id")
	public String getSoftwareId() {
		return softwareId;
	}

	public void setSoftwareId(String softwareId) {
		this.softwareId = softwareId;
	}

	@XmlAttribute(name = "name")
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@XmlElement(name = "description")
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	@XmlElement(name = "root")
	public SortedSet<InstallableRoot> getInstallableRoots() {
		return installableRoots;
	}

	public void setInstallableRoots(SortedSet<InstallableRoot> installableRoots) {
		this.installableRoots = installableRoots;
	}

	/**
	 * The title of an optional part of the newest root; the id itself when it is not known.
	 */
	public String getTitleForOptionalID(String optionalId) {
		if (installableRoots != null && !installableRoots.isEmpty() && installableRoots.last().getOptionalRequirements() != null) {
			for (OptionalRequirement requirement : installableRoots.last().getOptionalRequirements()) {
				if (optionalId.equals(requirement.getId())) {
					return requirement.getTitle();
				}
			}
		}
		return optionalId;
	}

	/**
	 * The roots available in the given pack version.
	 */
	public InstallableRoot[] getInstallableRootFor(String packId, Version version, String family) {
		return getInstallableRootFor(packId, version, family, null);
	}

	/**
	 * The roots available in the given pack version and component.
	 */
	public InstallableRoot[] getInstallableRootFor(String packId, Version version, String family, String componentId) {
		List<InstallableRoot> result = new ArrayList<InstallableRoot>();
		if (installableRoots != null) {
			for (InstallableRoot root : installableRoots) {
				if (root.isAvailableIn(packId, version, family, componentId)) {
					result.add(root);
				}
			}
		}
		return result.toArray(new InstallableRoot[result.size()]);
	}

	public boolean hasRootsWithOptionSoftware() {
		if (installableRoots != null) {
			for (InstallableRoot root : installableRoots) {
				if (root.getOptionalRequirements() != null && !root.getOptionalRequirements().isEmpty()) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public int compareTo(ExposedSoftware o) {
		return CompareUtil.nullSafeCompare(softwareId, o.softwareId);
	}

	/**
	 * The pack version that offers the software, past the list that holds it.
	 */
	@Override
	@XmlTransient
	public ModelObject getParent() {
		ModelObject parent = super.getParent();
		return parent instanceof SoftwarePackVersionExposedSoftware ? parent.getParent() : parent;
	}
}
