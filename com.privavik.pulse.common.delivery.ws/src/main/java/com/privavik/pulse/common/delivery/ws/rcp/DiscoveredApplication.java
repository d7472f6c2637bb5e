package com.privavik.pulse.common.delivery.ws.rcp;

import com.privavik.pulse.common.delivery.model.CompareUtil;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * An application id found in the sites of an RCP package. Ordered by id.
 */
public class DiscoveredApplication implements Comparable<DiscoveredApplication> {

	private String id;

	public DiscoveredApplication() {
	}


	@XmlAttribute(name = "id")
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@Override
	public int compareTo(DiscoveredApplication o) {
		return CompareUtil.nullSafeCompare(id, o.id);
	}
}
