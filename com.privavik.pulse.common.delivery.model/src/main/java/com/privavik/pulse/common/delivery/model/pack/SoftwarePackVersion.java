/*
 * Describes one pack version as read from version.xml: a set of optional XML-bound sections that
 * stay null when their element is absent. The by-id lookups allow for those nulls and return null
 * when nothing matches. Its files and its local, non-versioned storage are both found through the
 * parent pack. The content provider is narrowed to a subfolder named after the version, and the
 * local path is packs/<pack id>/<version>. Sets of versions sort by version number, so the last
 * entry is the newest.
 */
package com.privavik.pulse.common.delivery.model.pack;

import com.privavik.pulse.common.delivery.model.CompareUtil;
import com.privavik.pulse.common.delivery.model.ExposedCategory;
import com.privavik.pulse.common.delivery.model.ExposedIU;
import com.privavik.pulse.common.delivery.model.IContentProvider;
import com.privavik.pulse.common.delivery.model.ImmutableModelObject;
import com.privavik.pulse.common.delivery.model.MetaDataPath;
import com.privavik.pulse.common.delivery.model.SubfolderContentProvider;
import com.privavik.pulse.common.delivery.model.adapters.ParameterXmlAdapter;
import com.privavik.pulse.common.delivery.model.adapters.VersionXmlAdapter;

import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.osgi.framework.Version;

/**
 * One version of a software pack: what it offers (components, exposed units, software and
 * categories), what it needs, its branding and its admin-console bindings. The id is its pack's
 * id. Ordered by version.
 */
@XmlRootElement(name = "software-pack-version")
@MetaDataPath(name = "version.xml")
public class SoftwarePackVersion extends ImmutableModelObject implements Comparable<SoftwarePackVersion> {

	/**
	 * Null when the version attribute is missing. compareTo then sorts this entry before any
	 * versioned one, and String.valueOf turns it into the segment "null" in both path methods.
	 */
	private Version version;
	private String family;
	private SoftwarePackVersionBranding branding;
	private SoftwarePackVersionBindings bindings;
	private SoftwarePackVersionCapabilities capabilities;
	private SoftwarePackVersionRequirements requirements;
	private SoftwarePackVersionComponents components;
	private SortedSet<SoftwarePackVersionComponentCategory> componentCategories;
	private SortedSet<ExposedIU> exposed;
	private SoftwarePackVersionExposedSoftware exposedSoftware;
	private SortedSet<ExposedCategory> exposedCategories;
	private SortedSet<Version> minimumEclipseDiscoveryVersions;
	private SortedSet<LocalUpdateSite> localUpdateSites;
	private SortedSet<SoftwarePackVersionLicenseGroup> licenses;
	/**
	 * Free-form key/value settings read through ParameterXmlAdapter. getParameter returns null
	 * both when the key is missing and when there was no parameters element.
	 */
	private SortedMap<String, String> parameters;

	@XmlAttribute(name = "version")
	@XmlJavaTypeAdapter(VersionXmlAdapter.class)
	public Version getVersion() {
		return version;
	}

	public void setVersion(Version version) {
		this.version = version;
	}

	@XmlAttribute(name = "family")
	public String getFamily() {
		return family;
	}

	public void setFamily(String family) {
		this.family = family;
	}

	@XmlElement(name = "branding")
	public SoftwarePackVersionBranding getBranding() {
		return branding;
	}

	public void setBranding(SoftwarePackVersionBranding branding) {
		this.branding = branding;
	}

	@XmlElement(name = "bindings")
	public SoftwarePackVersionBindings getBindings() {
		return bindings;
	}

	public void setBindings(SoftwarePackVersionBindings bindings) {
		this.bindings = bindings;
	}

	@XmlElement(name = "capabilities")
	public SoftwarePackVersionCapabilities getCapabilities() {
		return capabilities;
	}

	public void setCapabilities(SoftwarePackVersionCapabilities capabilities) {
		this.capabilities = capabilities;
	}

	@XmlElement(name = "requirements")
	public SoftwarePackVersionRequirements getRequirements() {
		return requirements;
	}

	public void setRequirements(SoftwarePackVersionRequirements requirements) {
		this.requirements = requirements;
	}

	@XmlElement(name = "components")
	public SoftwarePackVersionComponents getComponents() {
		return components;
	}

	public void setComponents(SoftwarePackVersionComponents components) {
		this.components = components;
	}

	@XmlElementWrapper(name = "component-categories")
	@XmlElement(name = "category")
	public SortedSet<SoftwarePackVersionComponentCategory> getComponentCategories() {
		return componentCategories;
	}

	public void setComponentCategories(SortedSet<SoftwarePackVersionComponentCategory> componentCategories) {
		this.componentCategories = componentCategories;
	}

	@XmlElementWrapper(name = "exposed")
	@XmlElement(name = "iu")
	public SortedSet<ExposedIU> getExposed() {
		return exposed;
	}

	public void setExposed(SortedSet<ExposedIU> exposed) {
		this.exposed = exposed;
	}

	@XmlElement(name = "exposed-software")
	public SoftwarePackVersionExposedSoftware getExposedSoftware() {
		return exposedSoftware;
	}

	public void setExposedSoftware(SoftwarePackVersionExposedSoftware exposedSoftware) {
		this.exposedSoftware = exposedSoftware;
	}

	@XmlElementWrapper(name = "exposed-categories")
	@XmlElement(name = "category")
	public SortedSet<ExposedCategory> getExposedCategories() {
		return exposedCategories;
	}

	public void setExposedCategories(SortedSet<ExposedCategory> exposedCategories) {
		this.exposedCategories = exposedCategories;
	}

	@XmlElement(name = "minimum-eclipse-discovery-version")
	@XmlJavaTypeAdapter(VersionXmlAdapter.class)
	public SortedSet<Version> getMinimumEclipseDiscoveryVersions() {
		return minimumEclipseDiscoveryVersions;
	}

	public void setMinimumEclipseDiscoveryVersions(SortedSet<Version> minimumEclipseDiscoveryVersions) {
		this.minimumEclipseDiscoveryVersions = minimumEclipseDiscoveryVersions;
	}

	@XmlElementWrapper(name = "local-sites")
	@XmlElement(name = "site")
	public SortedSet<LocalUpdateSite> getLocalUpdateSites() {
		return localUpdateSites;
	}

	public void setLocalUpdateSites(SortedSet<LocalUpdateSite> localUpdateSites) {
		this.localUpdateSites = localUpdateSites;
	}

	@XmlElementWrapper(name = "license-groups")
	@XmlElement(name = "group")
	public SortedSet<SoftwarePackVersionLicenseGroup> getLicenses() {
		return licenses;
	}

	public void setLicenses(SortedSet<SoftwarePackVersionLicenseGroup> licenses) {
		this.licenses = licenses;
	}

	@XmlElement(name = "parameters")
	@XmlJavaTypeAdapter(ParameterXmlAdapter.class)
	public SortedMap<String, String> getParameters() {
		return parameters;
	}

	public void setParameters(SortedMap<String, String> parameters) {
		this.parameters = parameters;
	}

	public String getParameter(String key) {
		return parameters == null ? null : parameters.get(key);
	}

	@XmlTransient
	public SoftwarePack getSoftwarePack() {
		// The cast assumes a SoftwarePack parent; any other parent type throws ClassCastException.
		return (SoftwarePack) getParent();
	}

	/**
	 * The files of this version (e.g. extensions/admin-console/installer.xml, site-ius.xml.gz): those
	 * of its pack under the version's folder.
	 */
	@Override
	@XmlTransient
	public IContentProvider getContentProvider() {
		// Without a pack-level provider there is no content to narrow, so null is returned instead
		// of wrapping null. For version 2.1.0, the files come from the subfolder "2.1.0" of the
		// pack's content.
		IContentProvider pack = super.getContentProvider();
		return pack == null ? null : new SubfolderContentProvider(pack, String.valueOf(version));
	}

	/**
	 * Where the version's files that are not under version control are kept, relative to the
	 * local data area: packs/<pack id>/<version>.
	 */
	@XmlTransient
	public IPath getNonVCPath() {
		SoftwarePack pack = getSoftwarePack();
		// For pack id "core" and version 1.0.0 this gives packs/core/1.0.0.
		return new Path("packs").append(pack == null ? "" : pack.getId()).append(String.valueOf(version));
	}

	public SoftwarePackVersionComponent getComponentByID(String id) {
		if (components != null && components.getComponents() != null) {
			// The first component whose id matches wins. Every component must carry an id, because
			// equals is called on its getId(). A null argument matches nothing.
			for (SoftwarePackVersionComponent component : components.getComponents()) {
				if (component.getId().equals(id)) {
					return component;
				}
			}
		}
		return null;
	}

	public ExposedIU getExposedIUByID(String id) {
		// Searches the merged set from getAllExposedIUs, so units listed only inside an exposed
		// category are found too. id must not be null, because equals is called on it.
		for (ExposedIU iu : getAllExposedIUs()) {
			if (id.equals(iu.getInstallableUnitId())) {
				return iu;
			}
		}
		return null;
	}

	/**
	 * The exposed units of the version and those of its exposed categories.
	 */
	public SortedSet<ExposedIU> getAllExposedIUs() {
		// A TreeSet, so units that compare equal are kept once. When the same unit is listed both
		// directly and in a category, the directly exposed one stays, because it is added first
		// and TreeSet does not replace existing entries.
		SortedSet<ExposedIU> all = new TreeSet<ExposedIU>();
		if (exposed != null) {
			all.addAll(exposed);
		}
		if (exposedCategories != null) {
			for (ExposedCategory category : exposedCategories) {
				if (category.getExposedIUs() != null) {
					all.addAll(category.getExposedIUs());
				}
			}
		}
		return all;
	}

	public ExposedSoftware getExposedSoftwareByID(String softwareId) {
		if (exposedSoftware != null && exposedSoftware.getSoftware() != null) {
			for (ExposedSoftware software : exposedSoftware.getSoftware()) {
				// softwareId must not be null, because equals is called on it. An entry with a
				// null software id never matches.
				if (softwareId.equals(software.getSoftwareId())) {
					return software;
				}
			}
		}
		return null;
	}

	public ExposedSoftware getExposedSoftwareByReference(ExposedSoftwareReference reference) {
		// reference must not be null; the lookup uses only its software id.
		return getExposedSoftwareByID(reference.getSoftwareId());
	}

	@Override
	public int compareTo(SoftwarePackVersion o) {
		// Two null versions fall back to ordering by id. If exactly one is null, the unversioned
		// entry sorts first: null against 1.0.0 gives -1. So whenever a pack has any versioned
		// entry, its last, newest entry is a versioned one.
		if (version == null || o.version == null) {
			return version == o.version ? CompareUtil.nullSafeCompare(getId(), o.getId()) : (version == null ? -1 : 1);
		}
		// Equal version numbers compare as 0, so a sorted set of versions keeps one entry per
		// version number, whatever the ids.
		return version.compareTo(o.version);
	}
}
