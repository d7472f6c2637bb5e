/*
 * Collects the key/value entries of the system-properties element as a list.
 */
package com.privavik.pulse.common.delivery.model.runtime;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "system-properties")
public class ServerRuntimeSystemProperties {

	private List<ServerRuntimeSystemProperty> properties;

	/**
	 * There is no wrapper annotation, so each property child sits directly inside
	 * system-properties.
	 */
	@XmlElement(name = "property")
	public List<ServerRuntimeSystemProperty> getProperties() {
		return properties;
	}

	public void setProperties(List<ServerRuntimeSystemProperty> properties) {
		this.properties = properties;
	}
}
