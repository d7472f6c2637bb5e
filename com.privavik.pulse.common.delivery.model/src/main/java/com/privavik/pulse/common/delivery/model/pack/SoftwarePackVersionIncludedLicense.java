/*
 * Refers to a license group of a pack version by id alone. Equality and hash code use only the
 * inherited id, so two references with the same id are interchangeable as keys in sets and maps.
 */
package com.privavik.pulse.common.delivery.model.pack;

import com.privavik.pulse.common.delivery.model.CompareUtil;
import com.privavik.pulse.common.delivery.model.ModelObject;

import javax.xml.bind.annotation.XmlType;

/**
 * The license group of a pack version that a package is built with, by id.
 */
@XmlType(name = "software-pack-version-included-license")
public class SoftwarePackVersionIncludedLicense extends ModelObject {

	public SoftwarePackVersionIncludedLicense() {
	}

	public SoftwarePackVersionIncludedLicense(String id) {
		setId(id);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof SoftwarePackVersionIncludedLicense && CompareUtil.equalsWithNull(getId(), ((SoftwarePackVersionIncludedLicense) obj).getId());
	}

	@Override
	public int hashCode() {
		return getId() == null ? 0 : getId().hashCode();
	}
}
