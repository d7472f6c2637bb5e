/*
 * Root XML document for a client's view of the meta area: the version it last synced to, and the
 * files it holds, each with the version it was read at.
 */
package com.privavik.pulse.common.delivery.model.metavc;

import java.util.SortedSet;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * What a client holds of the meta area: the version it last synced to and its files.
 */
@XmlRootElement(name = "directory-structure")
@XmlType(name = "directory-structure")
public class DirectoryStructure {

	private String version;
	/**
	 * Kept sorted and unique by path through VCFile.compareTo. Adding a second entry with the same
	 * path leaves the first one in place.
	 */
	private SortedSet<VCFile> files;

	@XmlAttribute(name = "version")
	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	@XmlElementWrapper(name = "files")
	@XmlElement(name = "file")
	public SortedSet<VCFile> getFiles() {
		return files;
	}

	public void setFiles(SortedSet<VCFile> files) {
		this.files = files;
	}
}
