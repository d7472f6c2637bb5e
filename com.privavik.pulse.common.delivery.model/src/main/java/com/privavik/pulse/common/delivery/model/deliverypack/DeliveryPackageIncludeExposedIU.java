/*
 * Describes one installable unit that a package includes, written as XML attributes for its source
 * kind, reference, unit version and reference version. The fromPolicy and fromPrincipal marks are
 * XmlTransient, so they live only in memory and are set on copies made with clone. Entries order
 * by reference and then by id, both compared null-safely, so a sorted set holds at most one entry
 * for each reference and id pair.
 */
package com.privavik.pulse.common.delivery.model.deliverypack;

import com.privavik.pulse.common.delivery.model.CompareUtil;
import com.privavik.pulse.common.delivery.model.ModelObject;
import com.privavik.pulse.common.delivery.model.adapters.VersionXmlAdapter;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.osgi.framework.Version;

/**
 * An installable unit added to a package (id = unit id) from a pack or a library (reference =
 * the pack or library id); no version (Version.emptyVersion) means the latest. The from flags
 * mark copies shown from a policy or the principal package. Ordered by reference, then unit id.
 */
@XmlType(name = "delivery-package-include-exposed-iu")
public class DeliveryPackageIncludeExposedIU extends ModelObject implements Comparable<DeliveryPackageIncludeExposedIU> {

	private IncludeFrom from;
	private String reference;
	private Version version;
	private String referenceVersion;
	private boolean fromPolicy;
	private boolean fromPrincipal;

	@XmlAttribute(name = "from")
	public IncludeFrom getFrom() {
		return from;
	}

	public void setFrom(IncludeFrom from) {
		this.from = from;
	}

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
		// A missing version reads as Version.emptyVersion (0.0.0), so it cannot be told apart from
		// a version explicitly set to 0.0.0.
		return version == null ? Version.emptyVersion : version;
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

	@XmlEnum
	public enum IncludeFrom {
		PACK, LIBRARY
	}

	@Override
	public int compareTo(DeliveryPackageIncludeExposedIU o) {
		int result = CompareUtil.nullSafeCompare(reference, o.reference);
		// Version and from are not compared, so two entries that differ only in version are equal
		// for a sorted set and the second is not added.
		return result != 0 ? result : CompareUtil.nullSafeCompare(getId(), o.getId());
	}

	@Override
	public DeliveryPackageIncludeExposedIU clone() {
		// The cast narrows the inherited clone result so callers get this type without casting.
		return (DeliveryPackageIncludeExposedIU) super.clone();
	}
}
