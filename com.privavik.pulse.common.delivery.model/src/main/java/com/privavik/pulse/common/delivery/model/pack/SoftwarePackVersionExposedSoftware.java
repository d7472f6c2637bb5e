/*
 * Wraps the sorted set of software entries a pack version offers under one element. The version's
 * by-id lookup and SoftwarePack's all-software list both treat a null set as no software.
 */
package com.privavik.pulse.common.delivery.model.pack;

import com.privavik.pulse.common.delivery.model.ModelObject;

import java.util.SortedSet;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The software a pack version offers.
 */
@XmlType(name = "software-pack-version-exposed-software")
public class SoftwarePackVersionExposedSoftware extends ModelObject {

	private SortedSet<ExposedSoftware> software;

	@XmlElement(name = "software")
	public SortedSet<ExposedSoftware> getSoftware() {
		return software;
	}

	public void setSoftware(SortedSet<ExposedSoftware> software) {
		this.software = software;
	}
}
