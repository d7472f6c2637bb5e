package com.privavik.pulse.common.delivery.model.pack;

import com.privavik.pulse.common.delivery.model.CompareUtil;
import com.privavik.pulse.common.delivery.model.ModelObject;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * An update site shipped with a pack version, by path below the version's download address.
 */
@XmlType(name = "local-update-site")
public class LocalUpdateSite extends ModelObject implements Comparable<LocalUpdateSite> {

	private String path;

	@XmlAttribute(name = "path")
	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	@Override
	public int compareTo(LocalUpdateSite o) {
		return CompareUtil.nullSafeCompare(getPath(), o.getPath());
	}
}
