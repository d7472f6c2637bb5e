/*
 * Holds a title for an optional requirement, bound as an XML attribute. Its identity and ordering
 * come from the inherited id, and its parent is narrowed to an InstallableRoot.
 */
package com.privavik.pulse.common.delivery.model.pack;

import com.privavik.pulse.common.delivery.model.CompareUtil;
import com.privavik.pulse.common.delivery.model.ModelObject;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * An optional part of an installable root that users may add, by id. Ordered by id.
 */
@XmlAccessorType(XmlAccessType.NONE)
@XmlType(name = "optional-requirement")
public class OptionalRequirement extends ModelObject implements Comparable<OptionalRequirement> {

	private String title;

	@XmlAttribute(name = "title")
	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * The cast assumes the requirement sits beneath an InstallableRoot; any other parent type
	 * throws ClassCastException here.
	 */
	@Override
	public InstallableRoot getParent() {
		return (InstallableRoot) super.getParent();
	}

	@Override
	public int compareTo(OptionalRequirement o) {
		return CompareUtil.nullSafeCompare(getId(), o.getId());
	}
}
