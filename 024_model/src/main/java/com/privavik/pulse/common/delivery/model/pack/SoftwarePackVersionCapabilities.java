package com.privavik.pulse.common.delivery.model.pack;

import com.privavik.pulse.common.delivery.model.ModelObject;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * What a pack version allows: being a capability pack, depending on libraries, showing its units
 * grouped by software, downloading from the network.
 */
@XmlType(name = "software-pack-version-capabilities")
public class SoftwarePackVersionCapabilities extends ModelObject {

	private boolean capabilityPack;
	private boolean dependencies;
	private boolean iusBySoftware;
	private boolean networkDownloads;

	@XmlAttribute(name = "capability-pack")
	public boolean isCapabilityPack() {
		return capabilityPack;
	}

	public void setCapabilityPack(boolean capabilityPack) {
		this.capabilityPack = capabilityPack;
	}

	@XmlAttribute(name = "dependencies")
	public boolean isDependencies() {
		return dependencies;
	}

	public void setDependencies(boolean dependencies) {
		this.dependencies = dependencies;
	}

	@XmlAttribute(name = "ius-by-software")
	public boolean isIusBySoftware() {
		return iusBySoftware;
	}

	public void setIusBySoftware(boolean iusBySoftware) {
		this.iusBySoftware = iusBySoftware;
	}

	@XmlAttribute(name = "network-downloads")
	public boolean isNetworkDownloads() {
		return networkDownloads;
	}

	public void setNetworkDownloads(boolean networkDownloads) {
		this.networkDownloads = networkDownloads;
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
