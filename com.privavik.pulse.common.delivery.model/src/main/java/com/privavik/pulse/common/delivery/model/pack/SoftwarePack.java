package com.privavik.pulse.common.delivery.model.pack;

import com.privavik.pulse.common.delivery.model.CompareUtil;
import com.privavik.pulse.common.delivery.model.ExposedCategory;
import com.privavik.pulse.common.delivery.model.ExposedIU;
import com.privavik.pulse.common.delivery.model.IVersionedModelObjectListener;
import com.privavik.pulse.common.delivery.model.ImmutableModelObject;
import com.privavik.pulse.common.delivery.model.VersionedModelObject;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * A software pack that the server offers to build packages on, with its versions (newest last).
 * Ordered by id.
 */
@XmlRootElement(name = "software-pack")
public class SoftwarePack extends ImmutableModelObject implements Comparable<SoftwarePack> {

	private SortedSet<SoftwarePackVersion> versions;
	private SoftwarePackKind kind;
	private SortedSet<DeliveryPackage> packages = new TreeSet<DeliveryPackage>();

	@XmlElement(name = "version")
	public SortedSet<SoftwarePackVersion> getVersions() {
		return versions;
	}

	public void setVersions(SortedSet<SoftwarePackVersion> versions) {
		this.versions = versions;
	}

	@XmlAttribute(name = "kind")
	public SoftwarePackKind getKind() {
		return kind;
	}

	public void setKind(SoftwarePackKind kind) {
		this.kind = kind;
	}

	/**
	 * The newest version; null when the pack has none.
	 */
	@XmlTransient
	public SoftwarePackVersion getLatestVersion() {
		return versions == null || versions.isEmpty() ? null : versions.last();
	}

	/**
	 * The branding of the newest version.
	 */
	@XmlTransient
	public SoftwarePackVersionBranding getBranding() {
		SoftwarePackVersion latest = getLatestVersion();
		return latest == null ? null : latest.getBranding();
	}

	/**
	 * The exposed categories of the newest version that apply to packages with the given
	 * capabilities: those without a capability, and those whose capability is selected.
	 */
	public List<ExposedCategory> getApplicableExposedCategories(Set<String> capabilities) {
		List<ExposedCategory> result = new ArrayList<ExposedCategory>();
		SoftwarePackVersion latest = getLatestVersion();
		if (latest != null && latest.getExposedCategories() != null) {
			for (ExposedCategory category : latest.getExposedCategories()) {
				if (category.getCapability() == null || capabilities.contains(category.getCapability())) {
					result.add(category);
				}
			}
		}
		return result;
	}

	/**
	 * All exposed categories of the newest version.
	 */
	public List<ExposedCategory> getAllExposedCategories() {
		List<ExposedCategory> result = new ArrayList<ExposedCategory>();
		SoftwarePackVersion latest = getLatestVersion();
		if (latest != null && latest.getExposedCategories() != null) {
			result.addAll(latest.getExposedCategories());
		}
		return result;
	}

	public ExposedIU getExposedIUByID(String installableUnitId) {
		SoftwarePackVersion latest = getLatestVersion();
		return latest == null ? null : latest.getExposedIUByID(installableUnitId);
	}

	public ExposedSoftware getExposedSoftwareByID(String softwareId) {
		SoftwarePackVersion latest = getLatestVersion();
		return latest == null ? null : latest.getExposedSoftwareByID(softwareId);
	}

	public Collection<ExposedSoftware> getAllExposedSoftware() {
		SoftwarePackVersion latest = getLatestVersion();
		List<ExposedSoftware> result = new ArrayList<ExposedSoftware>();
		if (latest != null && latest.getExposedSoftware() != null && latest.getExposedSoftware().getSoftware() != null) {
			result.addAll(latest.getExposedSoftware().getSoftware());
		}
		return result;
	}

	/**
	 * The delivery packages based on this pack; kept up to date by the admin console.
	 */
	@XmlTransient
	public SortedSet<DeliveryPackage> getPackages() {
		return packages;
	}

	public void setPackages(SortedSet<DeliveryPackage> packages) {
		this.packages = packages;
	}

	/**
	 * Registers the listener with each package based on this pack.
	 */
	public void addVersionedModelObjectListener(IVersionedModelObjectListener<? extends VersionedModelObject> listener) {
		for (DeliveryPackage deliveryPackage : getPackages()) {
			deliveryPackage.addVersionedModelObjectListener(listener);
		}
	}

	public void removeVersionedModelObjectListener(IVersionedModelObjectListener<? extends VersionedModelObject> listener) {
		for (DeliveryPackage deliveryPackage : getPackages()) {
			deliveryPackage.removeVersionedModelObjectListener(listener);
		}
	}

	@Override
	public int compareTo(SoftwarePack o) {
		return CompareUtil.nullSafeCompare(getId(), o.getId());
	}
}
