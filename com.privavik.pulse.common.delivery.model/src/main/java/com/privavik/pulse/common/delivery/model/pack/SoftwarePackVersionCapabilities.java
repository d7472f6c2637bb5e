package com.privavik.pulse.common.delivery.model.pack;

import com.privavik.pulse.common.delivery.model.ModelObject;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * What a pack version allows: being a capability pack, depending on libraries, showing its units
 * grouped by software, downloading from the network.
 */
@XmlAccessorType(XmlAccessType.NONE)
@XmlType(name = "software-pack-version-capabilities")
public class SoftwarePackVersionCapabilities extends ModelObject {

	@XmlAttribute(name = "capability-pack")
	private boolean capabilityPack;
	@XmlAttribute(name = "dependencies")
	private boolean dependencies;
	@XmlAttribute(name = "ius-by-software")
	private boolean iusBySoftware;
	@XmlAttribute(name = "network-downloads")
	private boolean networkDownloads;

	public boolean isCapabilityPack() {
		return capabilityPack;
	}

	public boolean allowDependencies() {
		return dependencies;
	}

	public boolean showIUsBySoftware() {
		return iusBySoftware;
	}

	public boolean hasNetworkDownloads() {
		return networkDownloads;
	}
}
