/*
 * Binds one installable unit to XML attributes, with the version converted through
 * VersionXmlAdapter. Its identity is the id and version only. compareTo, equals and hashCode
 * agree: units with equal id and version are equal whatever their label, group or exposed flags.
 * hashCode uses the id alone, so it stays consistent when only versions differ.
 */
package com.privavik.pulse.common.delivery.model.thirdparty;

import com.privavik.pulse.common.delivery.model.CompareUtil;
import com.privavik.pulse.common.delivery.model.adapters.VersionXmlAdapter;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;
import javax.xml.bind.annotation.XmlTransient;

import org.osgi.framework.Version;

/**
 * An installable unit held by a library version: id, version, label, and whether it is a group or
 * an exposed unit. Ordered by id, then version.
 */
@XmlType(name = "installable-unit")
public class InstallableUnitID implements Comparable<InstallableUnitID> {

	private String id;
	private Version version;
	private String label;
	private boolean group;
	private boolean exposed;

	@XmlAttribute(name = "id")
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@XmlAttribute(name = "version")
	@XmlJavaTypeAdapter(VersionXmlAdapter.class)
	public Version getVersion() {
		return version;
	}

	public void setVersion(Version version) {
		this.version = version;
	}

	@XmlAttribute(name = "label")
	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	@XmlAttribute(name = "group")
	public boolean isGroup() {
		return group;
	}

	public void setGroup(boolean group) {
		this.group = group;
	}

	@XmlAttribute(name = "exposed")
	public boolean isExposed() {
		return exposed;
	}

	public void setExposed(boolean exposed) {
		this.exposed = exposed;
	}

	/**
	 * @return "id_version", or the id alone when there is no version
	 */
	@XmlTransient
	public String getIdString() {
		// For example, id a.b with version 1.2.0 gives a.b_1.2.0. A null id with a version gives
		// null_1.2.0, through string concatenation.
		return version == null ? id : id + "_" + version; //$NON-NLS-1$
	}

	@Override
	public int compareTo(InstallableUnitID o) {
		int result = CompareUtil.nullSafeCompare(id, o.id);
		// The version is compared only to break ties between equal ids, so units sort by id first
		// and by version within one id.
		return result != 0 ? result : CompareUtil.nullSafeCompare(version, o.version);
	}

	@Override
	public boolean equals(Object obj) {
		// Equality follows compareTo, so label, group and exposed never affect it.
		return obj instanceof InstallableUnitID && compareTo((InstallableUnitID) obj) == 0;
	}

	@Override
	public int hashCode() {
		// Hashes the id only, so equal units always share a hash, and units that differ only in
		// version land in the same bucket.
		return id == null ? 0 : id.hashCode();
	}
}
