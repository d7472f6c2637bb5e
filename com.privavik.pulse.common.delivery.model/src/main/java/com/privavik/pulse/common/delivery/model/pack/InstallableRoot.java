/*
 * Describes one installable version of an exposed software, the pack (by id or family), pack
 * version and component it can be installed from, and its optional parts. XmlAccessType.NONE maps
 * only the annotated getters, so getParent and isAvailableIn add nothing to the XML.
 * ExposedSoftware filters its roots through isAvailableIn and reads optional parts from its newest
 * root, the last in version order.
 */
package com.privavik.pulse.common.delivery.model.pack;

import com.privavik.pulse.common.delivery.model.CompareUtil;
import com.privavik.pulse.common.delivery.model.ModelObject;
import com.privavik.pulse.common.delivery.model.adapters.VersionXmlAdapter;

import java.util.SortedSet;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.osgi.framework.Version;

/**
 * One version of an exposed software (the installable unit id is the id), with its optional parts,
 * and the pack version (by pack id or family, version, and component) it is available in; no pack
 * means any. Ordered by version.
 */
@XmlAccessorType(XmlAccessType.NONE)
@XmlType(name = "installable-root")
public class InstallableRoot extends ModelObject implements Comparable<InstallableRoot> {

	private Version version;
	private String packId;
	private Version packVersion;
	private String family;
	private String component;
	private SortedSet<OptionalRequirement> optionalRequirements;

	@XmlAttribute(name = "version")
	@XmlJavaTypeAdapter(VersionXmlAdapter.class)
	public Version getVersion() {
		return version;
	}

	public void setVersion(Version version) {
		this.version = version;
	}

	@XmlAttribute(name = "pack-id")
	public String getPackId() {
		return packId;
	}

	public void setPackId(String packId) {
		this.packId = packId;
	}

	@XmlAttribute(name = "pack-version")
	@XmlJavaTypeAdapter(VersionXmlAdapter.class)
	public Version getPackVersion() {
		return packVersion;
	}

	public void setPackVersion(Version packVersion) {
		this.packVersion = packVersion;
	}

	@XmlAttribute(name = "family")
	public String getFamily() {
		return family;
	}

	public void setFamily(String family) {
		this.family = family;
	}

	@XmlAttribute(name = "component")
	public String getComponent() {
		return component;
	}

	public void setComponent(String component) {
		this.component = component;
	}

	@XmlElement(name = "optional")
	public SortedSet<OptionalRequirement> getOptionalRequirements() {
		return optionalRequirements;
	}

	public void setOptionalRequirements(SortedSet<OptionalRequirement> optionalRequirements) {
		this.optionalRequirements = optionalRequirements;
	}

	@Override
	public ExposedSoftware getParent() {
		return (ExposedSoftware) super.getParent();
	}

	/**
	 * True when the root is available in the given pack version (and component, when given).
	 */
	boolean isAvailableIn(String packId, Version version, String family, String componentId) {
		// With neither a pack id nor a family set, the root fits every pack, version and
		// component, and the remaining fields are not looked at.
		if (this.packId == null && this.family == null) {
			return true;
		}
		// The pack matches on equal ids or, when the root has a family, on an equal family. For
		// example, a root with family "x" fits a query for pack "b" in family "x" whatever its own
		// pack id.
		boolean pack = CompareUtil.equalsWithNull(this.packId, packId) || (this.family != null && this.family.equals(family));
		// A null root pack version matches any queried version. A null component on either side
		// acts as a wildcard, so root component "c" matches a query without a component but not
		// one for "d".
		boolean sameVersion = packVersion == null || packVersion.equals(version);
		boolean sameComponent = componentId == null || component == null || component.equals(componentId);
		return pack && sameVersion && sameComponent;
	}

	@Override
	public int compareTo(InstallableRoot o) {
		// Null versions sort first and two nulls compare equal, so a sorted set keeps at most one
		// root without a version.
		if (version == null || o.version == null) {
			return version == o.version ? 0 : (version == null ? -1 : 1);
		}
		return version.compareTo(o.version);
	}
}
