package com.privavik.pulse.common.delivery.model.thirdparty;

import com.privavik.pulse.common.delivery.model.VersionedModelObject;

import java.util.SortedSet;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The admin's presentation of the exposed units of one library, kept apart from the imported
 * versions so that it can change without a new import. Its id is the library id.
 */
@XmlRootElement(name = "third-party-library-software")
public class ThirdPartyLibrarySoftware extends VersionedModelObject {

	private SortedSet<ThirdPartyLibrarySoftwareExposedIU> exposedIU;

	@XmlElementWrapper(name = "exposed-ius")
	@XmlElement(name = "iu")
	public SortedSet<ThirdPartyLibrarySoftwareExposedIU> getExposedIU() {
		return exposedIU;
	}

	public void setExposedIU(SortedSet<ThirdPartyLibrarySoftwareExposedIU> exposedIU) {
		this.exposedIU = exposedIU;
	}
}
