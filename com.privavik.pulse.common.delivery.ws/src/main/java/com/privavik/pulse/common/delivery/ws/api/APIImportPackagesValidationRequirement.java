package com.privavik.pulse.common.delivery.ws.api;

import com.privavik.pulse.common.delivery.model.CompareUtil;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * A pack or library that an imported package needs, by id and version. Ordered by id, then version.
 */
public class APIImportPackagesValidationRequirement implements
		Comparable<APIImportPackagesValidationRequirement> {

	private String id;
	private String version;

	public APIImportPackagesValidationRequirement() {
	}

	@XmlAttribute(name="id")
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@XmlAttribute(name="version")
	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	@Override
	public int compareTo(APIImportPackagesValidationRequirement o) {
		int result = CompareUtil.nullSafeCompare(id, o.id);
		return result != 0 ? result : CompareUtil.nullSafeCompare(version, o.version);
	}
}
