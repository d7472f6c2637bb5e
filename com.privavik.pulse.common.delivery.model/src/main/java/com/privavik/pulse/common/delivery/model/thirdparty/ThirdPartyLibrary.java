package com.privavik.pulse.common.delivery.model.thirdparty;

import com.privavik.pulse.common.delivery.model.VersionedModelObject;

import java.util.SortedSet;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * A third-party library imported into the server, with its imported versions, oldest first.
 */
@XmlRootElement(name = "third-party-library")
public class ThirdPartyLibrary extends VersionedModelObject {

	private String title;
	private SortedSet<ThirdPartyLibraryVersion> versions;

	@XmlAttribute(name = "title")
	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	@XmlElement(name = "version")
	public SortedSet<ThirdPartyLibraryVersion> getVersions() {
		return versions;
	}

	public void setVersions(SortedSet<ThirdPartyLibraryVersion> versions) {
		this.versions = versions;
	}

	/**
	 * @return the newest version, or null when there is none
	 */
	@XmlTransient
	public ThirdPartyLibraryVersion getLatestVersion() {
		return versions == null || versions.isEmpty() ? null : versions.last();
	}
}
