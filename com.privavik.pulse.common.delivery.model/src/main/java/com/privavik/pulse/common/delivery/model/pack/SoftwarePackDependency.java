package com.privavik.pulse.common.delivery.model.pack;

import com.privavik.pulse.common.delivery.model.CompareUtil;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

import org.eclipse.osgi.service.resolver.VersionRange;

/**
 * A pack that a pack version or library needs, by id, with the version range it accepts.
 * Ordered and compared by id.
 */
@XmlType(name = "software-pack-dependency")
public class SoftwarePackDependency implements Comparable<SoftwarePackDependency> {

	private String id;
	private String rangeText;

	@XmlAttribute(name = "id")
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@XmlAttribute(name = "range")
	public String getRangeText() {
		return rangeText;
	}

	public void setRangeText(String rangeText) {
		this.rangeText = rangeText;
	}

	public SoftwarePackDependency() {
	}

	public SoftwarePackDependency(String id) {
		this.id = id;
	}

	/**
	 * The accepted versions; any version when no range is given.
	 */
	@XmlTransient
	public VersionRange getRange() {
		return rangeText == null ? VersionRange.emptyRange : new VersionRange(rangeText);
	}

	@Override
	public int compareTo(SoftwarePackDependency o) {
		return CompareUtil.nullSafeCompare(id, o.id);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof SoftwarePackDependency && CompareUtil.equalsWithNull(id, ((SoftwarePackDependency) obj).id);
	}

	@Override
	public int hashCode() {
		return id == null ? 0 : id.hashCode();
	}
}
