package com.privavik.pulse.common.delivery.model.sdcagent;

import com.privavik.pulse.common.delivery.model.CompareUtil;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * A delivery package offered to the desktop agent of a user: id, title and the address to get it from.
 * Ordered and compared by id.
 */
@XmlType(name = "sdc-agent-package")
public class SDCAgentPackage implements Comparable<SDCAgentPackage> {

	private String id;
	private String title;
	private String url;

	@XmlAttribute(name = "id")
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@XmlAttribute(name = "title")
	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	@XmlAttribute(name = "url")
	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	@Override
	public int compareTo(SDCAgentPackage o) {
		return CompareUtil.nullSafeCompare(id, o.id);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof SDCAgentPackage && CompareUtil.equalsWithNull(id, ((SDCAgentPackage) obj).id);
	}

	@Override
	public int hashCode() {
		return id == null ? 0 : id.hashCode();
	}
}
