/*
 * Holds one key/value property of a commit's metadata, with both parts carried as XML attributes.
 * Nothing here checks for null values or for duplicate keys within a list.
 */
package com.privavik.pulse.common.delivery.model.metavc;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * A property recorded with a commit.
 */
@XmlType(name = "commit-property")
public class CommitProperty {

	private String key;
	private String value;

	@XmlAttribute(name = "key")
	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	@XmlAttribute(name = "value")
	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
