/*
 * Carries the packs a version depends on as a sorted set of SoftwarePackDependency, which JAXB
 * writes as one repeated pack element per entry with no wrapping element.
 */
package com.privavik.pulse.common.delivery.model.pack;

import java.util.SortedSet;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * What a pack version needs to be installed: other packs.
 */
@XmlType(name = "software-pack-version-requirements")
public class SoftwarePackVersionRequirements {

	private SortedSet<SoftwarePackDependency> packs;

	@XmlElement(name = "pack")
	public SortedSet<SoftwarePackDependency> getPacks() {
		return packs;
	}

	public void setPacks(SortedSet<SoftwarePackDependency> packs) {
		this.packs = packs;
	}
}
