package com.privavik.pulse.common.delivery.model.metavc;

import java.util.SortedSet;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The commits of a versioned model object, oldest first.
 */
@XmlRootElement(name = "history")
public class History {

	private SortedSet<Commit> versions;

	@XmlElement(name = "commit")
	public SortedSet<Commit> getVersions() {
		return versions;
	}

	public void setVersions(SortedSet<Commit> versions) {
		this.versions = versions;
	}

	/**
	 * The newest commit; null when there is none.
	 */
	public Commit getLatestCommit() {
		return versions == null || versions.isEmpty() ? null : versions.last();
	}

	/**
	 * The commit of the given version; null when the history does not hold it.
	 */
	public Commit getVersion(String version) {
		if (versions != null && version != null) {
			for (Commit commit : versions) {
				if (version.equals(commit.getVersion())) {
					return commit;
				}
			}
		}
		return null;
	}
}
