package com.privavik.pulse.common.delivery.ws.rcp;

import com.privavik.pulse.common.delivery.model.CompareUtil;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * A product id found in the sites of an RCP package, with the application it declares (may be
 * null). Ordered by id.
 */
public class DiscoveredProduct implements Comparable<DiscoveredProduct> {

	private String id;
	private String app;

	public DiscoveredProduct() {
	}


	@XmlAttribute(name = "id")
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@XmlAttribute(name = "application")
	public String getApp() {
		return app;
	}

	public void setApp(String app) {
		this.app = app;
	}

	@Override
	public int compareTo(DiscoveredProduct o) {
		return CompareUtil.nullSafeCompare(id, o.id);
	}
}
