/*
 * Describes one piece of software a package includes: the pack or library reference, its version,
 * the reference version and a sorted set of chosen optional parts, as JAXB attributes and
 * elements. ExposedSoftwareMergeTool reads the reference and reference version to check that the
 * pack version is still known, and sets fromPrincipal on clones. The from marks are XmlTransient
 * and kept only in memory. Ordering by reference then id makes a sorted set treat entries with the
 * same pair as one.
 */
package com.privavik.pulse.common.delivery.model.deliverypack;

import com.privavik.pulse.common.delivery.model.CompareUtil;
import com.privavik.pulse.common.delivery.model.IDValue;
import com.privavik.pulse.common.delivery.model.ModelObject;
import com.privavik.pulse.common.delivery.model.adapters.VersionXmlAdapter;

import java.util.SortedSet;
import java.util.TreeSet;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.osgi.framework.Version;

/**
 * Software added to a package (id = software id) from a pack or library version (reference),
 * with the optional parts chosen. Ordered by reference, then software id.
 */
@XmlType(name = "delivery-package-include-exposed-software")
public class DeliveryPackageIncludeExposedSoftware extends ModelObject implements Comparable<DeliveryPackageIncludeExposedSoftware> {

	private String reference;
	private Version version;
	/**
	 * ExposedSoftwareMergeTool parses this string with Version.parseVersion, which throws
	 * IllegalArgumentException on text that is not a valid version.
	 */
	private String referenceVersion;
	private SortedSet<IDValue> optional;
	private boolean fromPolicy;
	private boolean fromPrincipal;

	@XmlAttribute(name = "reference")
	public String getReference() {
		return reference;
	}

	public void setReference(String reference) {
		this.reference = reference;
	}

	@XmlAttribute(name = "version")
	@XmlJavaTypeAdapter(VersionXmlAdapter.class)
	public Version getVersion() {
		// Unlike DeliveryPackageIncludeExposedIU, this getter returns null when no version is set.
		return version;
	}

	public void setVersion(Version version) {
		this.version = version;
	}

	@XmlAttribute(name = "reference-version")
	public String getReferenceVersion() {
		return referenceVersion;
	}

	public void setReferenceVersion(String referenceVersion) {
		this.referenceVersion = referenceVersion;
	}

	@XmlElement(name = "optional")
	public SortedSet<IDValue> getOptional() {
		return optional;
	}

	public void setOptional(SortedSet<IDValue> optional) {
		this.optional = optional;
	}

	@XmlTransient
	public boolean isFromPolicy() {
		return fromPolicy;
	}

	public void setFromPolicy(boolean fromPolicy) {
		this.fromPolicy = fromPolicy;
	}

	@XmlTransient
	public boolean isFromPrincipal() {
		return fromPrincipal;
	}

	public void setFromPrincipal(boolean fromPrincipal) {
		this.fromPrincipal = fromPrincipal;
	}

	public void addOptional(IDValue value) {
		if (optional == null) {
			optional = new TreeSet<IDValue>();
		}
		optional.add(value);
		// Makes this entry the parent of the value; a value already in the set is not added again,
		// yet its parent is still set.
		value.setParent(this);
	}

	public void removeOptional(IDValue value) {
		if (optional != null) {
			optional.remove(value);
			// An emptied set is reset to null, so removing the last part returns to the same null
			// state as before the first add.
			if (optional.isEmpty()) {
				optional = null;
			}
		}
	}

	@Override
	public int compareTo(DeliveryPackageIncludeExposedSoftware o) {
		int result = CompareUtil.nullSafeCompare(reference, o.reference);
		// Two entries with the same reference and id compare equal whatever their versions or
		// optional parts, so a sorted set keeps only the first one added.
		return result != 0 ? result : CompareUtil.nullSafeCompare(getId(), o.getId());
	}

	@Override
	public DeliveryPackageIncludeExposedSoftware clone() {
		return (DeliveryPackageIncludeExposedSoftware) super.clone();
	}
}
