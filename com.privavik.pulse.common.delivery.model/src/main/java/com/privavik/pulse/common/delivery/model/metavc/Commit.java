/*
 * Carries one commit of a versioned model object as XML: the version, user, time and promotion
 * flag as attributes, and the comment and recorded properties as elements. compareTo orders
 * commits by commit time and then by version, so a sorted set such as History's keeps them oldest
 * first and its last element is the newest.
 */
package com.privavik.pulse.common.delivery.model.metavc;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A commit of a versioned model object: version, who, when, comment, and whether it was promoted.
 * Ordered by commit time, then by version.
 */
@XmlType(name = "commit")
public class Commit implements Comparable<Commit> {

	private String version;
	private String userId;
	private long committedOn;
	private String comment;
	private boolean promotedVersion;
	private CommitMetadata metadata;

	@XmlAttribute(name = "version")
	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	@XmlAttribute(name = "user")
	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	@XmlAttribute(name = "committed-on")
	public long getCommittedOn() {
		return committedOn;
	}

	public void setCommittedOn(long committedOn) {
		this.committedOn = committedOn;
	}

	@XmlElement(name = "comment")
	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	@XmlAttribute(name = "promoted")
	public boolean isPromotedVersion() {
		return promotedVersion;
	}

	public void setPromotedVersion(boolean promotedVersion) {
		this.promotedVersion = promotedVersion;
	}

	@XmlElement(name = "metadata")
	public CommitMetadata getMetadata() {
		return metadata;
	}

	public void setMetadata(CommitMetadata metadata) {
		this.metadata = metadata;
	}

	@Override
	public int compareTo(Commit o) {
		// Time decides first and the version only breaks ties. Two commits with the same time and
		// the same version compare as 0, so a sorted set keeps just one of them.
		int c = Long.compare(committedOn, o.committedOn);
		if (c != 0) {
			return c;
		}
		// A null version sorts before any non-null one. Non-null versions compare as strings, so
		// at equal times "10" sorts before "9".
		if (version == null) {
			return o.version == null ? 0 : -1;
		}
		return o.version == null ? 1 : version.compareTo(o.version);
	}
}
