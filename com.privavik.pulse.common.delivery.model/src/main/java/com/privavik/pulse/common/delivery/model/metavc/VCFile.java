package com.privavik.pulse.common.delivery.model.metavc;

import com.privavik.pulse.common.delivery.model.CompareUtil;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * A file of the version-controlled meta area: its path (relative to the meta area, with "/")
 * and the version it was read at. Ordered and compared by path, so a sorted set holds a path once.
 */
@XmlType(name = "vc-file")
public class VCFile implements Comparable<VCFile> {

	private String path;
	private String version;

	@XmlAttribute(name = "path")
	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	@XmlAttribute(name = "version")
	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public VCFile() {
	}

	public VCFile(String path, String version) {
		this.path = path;
		this.version = version;
	}

	@Override
	public int compareTo(VCFile o) {
		return CompareUtil.nullSafeCompare(path, o.path);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof VCFile && CompareUtil.equalsWithNull(path, ((VCFile) obj).path);
	}

	@Override
	public int hashCode() {
		return path == null ? 0 : path.hashCode();
	}
}
