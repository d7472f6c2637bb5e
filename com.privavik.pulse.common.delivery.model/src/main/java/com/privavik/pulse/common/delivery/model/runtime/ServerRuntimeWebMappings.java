package com.privavik.pulse.common.delivery.model.runtime;

import com.privavik.pulse.common.delivery.model.FlagValue;

import java.util.SortedSet;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The public addresses of the server's web services, and whether the server listens on localhost
 * only.
 */
@XmlType(name = "web-mappings")
public class ServerRuntimeWebMappings {

	private FlagValue bindLocalhost;
	private SortedSet<ServerRuntimeWebMapping> webMappings;
	private long updatedAt;

	@XmlElement(name = "bind-localhost")
	public FlagValue getBindLocalhost() {
		return bindLocalhost;
	}

	public void setBindLocalhost(FlagValue bindLocalhost) {
		this.bindLocalhost = bindLocalhost;
	}

	public boolean hasBindLocalHost() {
		return bindLocalhost != null;
	}

	@XmlElement(name = "web-mapping")
	public SortedSet<ServerRuntimeWebMapping> getWebMappings() {
		return webMappings;
	}

	public void setWebMappings(SortedSet<ServerRuntimeWebMapping> webMappings) {
		this.webMappings = webMappings;
	}

	/**
	 * When the mappings were last changed, in milliseconds since the epoch.
	 */
	@XmlAttribute(name = "updated-at")
	public long getUpdatedAt() {
		return updatedAt;
	}

	public void setUpdatedAt(long updatedAt) {
		this.updatedAt = updatedAt;
	}

	/**
	 * Returns the mapping for the given kind, or null when there is none.
	 */
	public ServerRuntimeWebMapping getWebMappingFor(WSType type) {
		if (webMappings != null) {
			for (ServerRuntimeWebMapping mapping : webMappings) {
				if (mapping.getType() == type) {
					return mapping;
				}
			}
		}
		return null;
	}
}
