/*
 * Holds a version and the file names of its installers for XML, written as a version attribute and
 * one installer element per name.
 */
package com.privavik.pulse.common.delivery.model.available.installers;

import com.privavik.pulse.common.delivery.model.ModelObject;

import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The installers that were built for a package version (id = package id), by file name.
 */
@XmlRootElement(name = "available-installers")
public class AvailableInstallersDescription extends ModelObject {

	private String version;
	private List<String> installers;

	@XmlAttribute(name = "version")
	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	@XmlElement(name = "installer")
	public List<String> getInstallers() {
		// Null when no installers were set or read, so callers must handle that case as well as an
		// empty list.
		return installers;
	}

	public void setInstallers(List<String> installers) {
		this.installers = installers;
	}
}
