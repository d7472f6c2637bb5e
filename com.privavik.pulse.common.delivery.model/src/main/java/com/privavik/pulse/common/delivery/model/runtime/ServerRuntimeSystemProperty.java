/*
 * Holds one key/value pair, both stored as XML attributes of a property element.
 */
package com.privavik.pulse.common.delivery.model.runtime;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * A system property that the admin console sets when it connects.
 */
@XmlType(name = "system-property")
public class ServerRuntimeSystemProperty {

	private String key;
	private String value;

	/**
	 * The attribute names key and value are the XML contract that existing files use.
	 */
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
