/*
 * Because of @XmlTransient, JAXB keeps this base class out of its type set. The id attribute is
 * therefore written as part of each concrete subclass instead.
 */
package com.privavik.pulse.common.delivery.model.license;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlTransient;

/**
 * Something a licence enables, by id.
 */
@XmlTransient
public abstract class LicenseEnablement {

	private String id;

	@XmlAttribute(name = "id")
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
}
