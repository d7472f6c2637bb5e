/*
 * Root of the installer catalog XML, holding two separate sorted sets of installers that JAXB
 * writes as repeated installer and popular elements. Each popular element is unmarshalled into its
 * own object, so it is not the same instance as the matching entry in installers.
 */
package com.privavik.pulse.common.delivery.model.packs.install;

import java.util.SortedSet;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The pack catalog: the installers offered and the popular ones.
 */
@XmlRootElement(name = "pack-installers")
public class SoftwarePackInstallers {

	private SortedSet<SoftwarePackInstaller> installers;
	private SortedSet<SoftwarePackInstaller> popular;

	@XmlElement(name = "installer")
	public SortedSet<SoftwarePackInstaller> getInstallers() {
		return installers;
	}

	public void setInstallers(SortedSet<SoftwarePackInstaller> installers) {
		this.installers = installers;
	}

	@XmlElement(name = "popular")
	public SortedSet<SoftwarePackInstaller> getPopular() {
		return popular;
	}

	public void setPopular(SortedSet<SoftwarePackInstaller> popular) {
		this.popular = popular;
	}
}
