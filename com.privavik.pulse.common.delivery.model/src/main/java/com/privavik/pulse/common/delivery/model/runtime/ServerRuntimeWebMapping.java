package com.privavik.pulse.common.delivery.model.runtime;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * The public address under which one kind of web service is reached. Ordered by kind, so a sorted
 * set holds at most one mapping per kind.
 */
@XmlType(name = "web-mapping")
public class ServerRuntimeWebMapping implements Comparable<ServerRuntimeWebMapping> {

	private WSType type;
	private String uri;

	public ServerRuntimeWebMapping() {
	}

	public ServerRuntimeWebMapping(WSType type, String uri) {
		this.type = type;
		this.uri = uri;
	}

	@XmlAttribute(name = "type")
	public WSType getType() {
		return type;
	}

	public void setType(WSType type) {
		this.type = type;
	}

	@XmlAttribute(name = "uri")
	public String getURI() {
		return uri;
	}

	public void setURI(String uri) {
		this.uri = uri;
	}

	@Override
	public int compareTo(ServerRuntimeWebMapping o) {
		if (type == o.type) {
			return 0;
		}
		if (type == null) {
			return -1;
		}
		return o.type == null ? 1 : type.compareTo(o.type);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof ServerRuntimeWebMapping && compareTo((ServerRuntimeWebMapping) obj) == 0;
	}

	@Override
	public int hashCode() {
		return type == null ? 0 : type.hashCode();
	}
}
