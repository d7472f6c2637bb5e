/*
 * Keeps a sorted set of software ids, written inside a software wrapper element with one id
 * element each.
 */
package com.privavik.pulse.common.delivery.model.cloud.catalog;

import com.privavik.pulse.common.delivery.model.IDValue;

import java.util.SortedSet;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;

/**
 * The software a cloud connection may offer, by id.
 */
@XmlType(name = "cloud-connect-catalog")
public class CloudConnectCatalog {

	private SortedSet<IDValue> software;

	@XmlElementWrapper(name = "software")
	@XmlElement(name = "id")
	public SortedSet<IDValue> getSoftware() {
		// Null when never set; the set's sort order decides the order of the elements on output.
		return software;
	}

	public void setSoftware(SortedSet<IDValue> software) {
		this.software = software;
	}
}
