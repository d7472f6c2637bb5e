/*
 * Wraps the list of key/value properties stored with a commit, written as repeated entry elements.
 * The list may be null when no properties were set.
 */
package com.privavik.pulse.common.delivery.model.metavc;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The properties recorded with a commit.
 */
@XmlType(name = "commit-metadata")
public class CommitMetadata {

	private List<CommitProperty> entry;

	@XmlElement(name = "entry")
	public List<CommitProperty> getEntry() {
		return entry;
	}

	public void setEntry(List<CommitProperty> entry) {
		this.entry = entry;
	}
}
