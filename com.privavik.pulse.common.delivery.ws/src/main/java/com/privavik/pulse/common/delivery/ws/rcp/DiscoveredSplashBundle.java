package com.privavik.pulse.common.delivery.ws.rcp;

import com.privavik.pulse.common.delivery.model.CompareUtil;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * A splash bundle id found in the sites of an RCP package. Ordered by id.
 */
public class DiscoveredSplashBundle implements Comparable<DiscoveredSplashBundle> {

	private String id;

	public DiscoveredSplashBundle() {
	}


	@XmlAttribute(name = "id")
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@Override
	public int compareTo(DiscoveredSplashBundle o) {
		return CompareUtil.nullSafeCompare(id, o.id);
	}
}
