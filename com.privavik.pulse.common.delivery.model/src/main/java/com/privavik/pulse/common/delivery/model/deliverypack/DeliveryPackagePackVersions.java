/*
 * Holds two sorted sets, version ids and tags, which equality and hashing compare as a pair.
 */
package com.privavik.pulse.common.delivery.model.deliverypack;

import com.privavik.pulse.common.delivery.model.CompareUtil;
import com.privavik.pulse.common.delivery.model.IDValue;
import com.privavik.pulse.common.delivery.model.ModelObject;

import java.util.Objects;
import java.util.SortedSet;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The versions of a referenced pack that a package accepts, by version id, or by tag.
 */
@XmlType(name = "delivery-package-pack-versions")
public class DeliveryPackagePackVersions extends ModelObject {

	/**
	 * Either set may be null. Nothing here creates them lazily, so callers set them through the
	 * setters.
	 */
	private SortedSet<IDValue> versions;
	private SortedSet<String> tags;

	@XmlElement(name = "version")
	public SortedSet<IDValue> getVersions() {
		return versions;
	}

	public void setVersions(SortedSet<IDValue> versions) {
		this.versions = versions;
	}

	@XmlElement(name = "tag")
	public SortedSet<String> getTags() {
		return tags;
	}

	public void setTags(SortedSet<String> tags) {
		this.tags = tags;
	}

	@Override
	public boolean equals(Object obj) {
		// Both the version set and the tag set must match under CompareUtil.equalsWithNull;
		// inherited ModelObject state is not compared.
		return obj instanceof DeliveryPackagePackVersions && CompareUtil.equalsWithNull(versions, ((DeliveryPackagePackVersions) obj).versions)
				&& CompareUtil.equalsWithNull(tags, ((DeliveryPackagePackVersions) obj).tags);
	}

	@Override
	public int hashCode() {
		// Objects.hash over the same two sets keeps the hash consistent with equals; a null set
		// contributes 0 inside it.
		return Objects.hash(versions, tags);
	}
}
