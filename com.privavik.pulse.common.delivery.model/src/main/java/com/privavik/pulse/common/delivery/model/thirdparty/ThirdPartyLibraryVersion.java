/*
 * A JAXB root element describing one imported library version. It records its identity (the
 * ModelObject id plus an OSGi version), how and from which sites it was imported, the units it
 * exposes, and the packs and other libraries it depends on. compareTo, equals and hashCode all
 * derive from id and version, so a library's sorted set of versions runs from lowest to highest
 * and its last entry is the newest. Its files are reached through the library's content provider,
 * narrowed to a subfolder named by the version.
 */
package com.privavik.pulse.common.delivery.model.thirdparty;

import com.privavik.pulse.common.delivery.model.CompareUtil;
import com.privavik.pulse.common.delivery.model.IContentProvider;
import com.privavik.pulse.common.delivery.model.SubfolderContentProvider;
import com.privavik.pulse.common.delivery.model.ExposedIU;
import com.privavik.pulse.common.delivery.model.ModelObject;
import com.privavik.pulse.common.delivery.model.URIValue;
import com.privavik.pulse.common.delivery.model.adapters.VersionXmlAdapter;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackDependency;

import java.util.SortedSet;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.osgi.framework.Version;

/**
 * One imported version of a third-party library. Its id is the library's id; with the version it
 * names the version's site. Ordered and compared by id, then version.
 */
@XmlRootElement(name = "third-party-library-version")
public class ThirdPartyLibraryVersion extends ModelObject implements Comparable<ThirdPartyLibraryVersion> {

	/**
	 * compareTo and getContentProvider both read this field, so changing it after the object is in
	 * a sorted set breaks that set's ordering.
	 */
	private Version version;
	private String title;
	private String description;
	/** Mirrored from update sites unless the binary or JetBrains import says otherwise. */
	private ThirdPartyLibraryVersionMode mode = ThirdPartyLibraryVersionMode.UPDATESITE;
	/**
	 * This is a primitive, so it reads false when the attribute is absent.
	 */
	private boolean importAll;
	private boolean proxyUsedForImport;
	/**
	 * The sites this version was mirrored from; referencedSites uses the same site element inside
	 * its own wrapper.
	 */
	private SortedSet<URIValue> importedFrom;
	private SortedSet<URIValue> referencedSites;
	private SortedSet<ExposedIU> exposed;
	private SortedSet<SoftwarePackDependency> packDependencies;
	private SortedSet<ThirdPartyLibraryDependency> thirdPartyDependencies;

	@XmlAttribute(name = "version")
	@XmlJavaTypeAdapter(VersionXmlAdapter.class)
	public Version getVersion() {
		return version;
	}

	public void setVersion(Version version) {
		this.version = version;
	}

	@XmlAttribute(name = "title")
	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	@XmlElement(name = "description")
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Null for a version mirrored from p2 sites by an older console.
	 */
	@XmlAttribute(name = "mode")
	public ThirdPartyLibraryVersionMode getMode() {
		return mode;
	}

	public void setMode(ThirdPartyLibraryVersionMode mode) {
		this.mode = mode;
	}

	/**
	 * True when every version of the units was mirrored, not only the latest.
	 */
	@XmlAttribute(name = "import-all")
	public boolean isImportAll() {
		return importAll;
	}

	public void setImportAll(boolean importAll) {
		this.importAll = importAll;
	}

	@XmlAttribute(name = "proxy-used")
	public boolean isProxyUsedForImport() {
		return proxyUsedForImport;
	}

	public void setProxyUsedForImport(boolean proxyUsedForImport) {
		this.proxyUsedForImport = proxyUsedForImport;
	}

	@XmlElementWrapper(name = "imported-from")
	@XmlElement(name = "site")
	public SortedSet<URIValue> getImportedFrom() {
		return importedFrom;
	}

	public void setImportedFrom(SortedSet<URIValue> importedFrom) {
		this.importedFrom = importedFrom;
	}

	@XmlElementWrapper(name = "referenced-sites")
	@XmlElement(name = "site")
	public SortedSet<URIValue> getReferencedSites() {
		return referencedSites;
	}

	public void setReferencedSites(SortedSet<URIValue> referencedSites) {
		this.referencedSites = referencedSites;
	}

	@XmlElementWrapper(name = "exposed")
	@XmlElement(name = "iu")
	public SortedSet<ExposedIU> getExposed() {
		return exposed;
	}

	public void setExposed(SortedSet<ExposedIU> exposed) {
		this.exposed = exposed;
	}

	@XmlElementWrapper(name = "pack-dependencies")
	@XmlElement(name = "pack")
	public SortedSet<SoftwarePackDependency> getPackDependencies() {
		return packDependencies;
	}

	public void setPackDependencies(SortedSet<SoftwarePackDependency> packDependencies) {
		this.packDependencies = packDependencies;
	}

	@XmlElementWrapper(name = "library-dependencies")
	@XmlElement(name = "library")
	public SortedSet<ThirdPartyLibraryDependency> getThirdPartyDependencies() {
		return thirdPartyDependencies;
	}

	public void setThirdPartyDependencies(SortedSet<ThirdPartyLibraryDependency> thirdPartyDependencies) {
		this.thirdPartyDependencies = thirdPartyDependencies;
	}

	@Override
	public int compareTo(ThirdPartyLibraryVersion o) {
		int result = CompareUtil.nullSafeCompare(getId(), o.getId());
		// The id decides first, and the version only breaks ties. For example, lib 1.0.0 sorts
		// before lib 2.0.0 but after any version of aaa.
		return result != 0 ? result : CompareUtil.nullSafeCompare(version, o.version);
	}

	@Override
	public boolean equals(Object obj) {
		// Two versions are equal exactly when compareTo returns 0, so the same id and version
		// match even if titles or sites differ.
		return obj instanceof ThirdPartyLibraryVersion && compareTo((ThirdPartyLibraryVersion) obj) == 0;
	}

	@Override
	public int hashCode() {
		// Hashes the id alone, so versions of one library share a hash but stay unequal; this
		// agrees with equals because equal objects have equal ids.
		return getId() == null ? 0 : getId().hashCode();
	}

	@Override
	public String toString() {
		// Prints, for example, "lib 1.0.0"; a null id or version is shown as "null".
		return getId() + " " + version; //$NON-NLS-1$
	}

	/**
	 * The files of this version (e.g. imported-ius.xml.gz): those of its library under the
	 * version's folder.
	 */
	@Override
	@XmlTransient
	public IContentProvider getContentProvider() {
		IContentProvider library = super.getContentProvider();
		// Returns null when the library has no provider; otherwise the version's string form, such
		// as 1.0.0, names the subfolder.
		return library == null ? null : new SubfolderContentProvider(library, String.valueOf(getVersion()));
	}
}
