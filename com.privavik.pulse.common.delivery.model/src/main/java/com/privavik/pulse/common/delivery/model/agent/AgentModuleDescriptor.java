package com.privavik.pulse.common.delivery.model.agent;

import com.privavik.pulse.common.delivery.model.CompareUtil;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * A module that a work-service agent downloads from the server (jar at uri, checked by MD5) and
 * starts through its entry class. Equal when all fields are equal, so a changed jar means an update.
 */
@XmlType(name = "agent-module")
public class AgentModuleDescriptor {

	private String id;
	private String uri;
	private String md5;
	private String className;

	@XmlAttribute(name = "id")
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@XmlAttribute(name = "uri")
	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	@XmlAttribute(name = "md5")
	public String getMD5() {
		return md5;
	}

	public void setMD5(String md5) {
		this.md5 = md5;
	}

	@XmlAttribute(name = "class")
	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof AgentModuleDescriptor)) {
			return false;
		}
		AgentModuleDescriptor other = (AgentModuleDescriptor) obj;
		return CompareUtil.equalsWithNull(id, other.id) && CompareUtil.equalsWithNull(uri, other.uri)
				&& CompareUtil.equalsWithNull(md5, other.md5) && CompareUtil.equalsWithNull(className, other.className);
	}

	@Override
	public int hashCode() {
		return (id == null ? 0 : id.hashCode()) * 31 + (md5 == null ? 0 : md5.hashCode());
	}
}
