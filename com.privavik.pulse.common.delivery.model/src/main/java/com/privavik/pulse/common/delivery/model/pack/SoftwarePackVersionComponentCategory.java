/*
 * Groups components of a pack version for display: a branding plus a list of component references
 * by id (IDValue), not the components themselves. Categories are ordered by id. The parent is the
 * version itself, with no wrapper between them, so the cast in getParent needs a
 * SoftwarePackVersion parent.
 */
package com.privavik.pulse.common.delivery.model.pack;

import com.privavik.pulse.common.delivery.model.IDValue;
import com.privavik.pulse.common.delivery.model.CompareUtil;
import com.privavik.pulse.common.delivery.model.ModelObject;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A group of components of a pack version, shown together; components are listed by id.
 */
@XmlAccessorType(XmlAccessType.NONE)
@XmlType(name = "software-pack-version-component-category")
public class SoftwarePackVersionComponentCategory extends ModelObject implements Comparable<SoftwarePackVersionComponentCategory> {

	private SoftwarePackVersionBranding branding;
	/**
	 * A List, unlike the version's sorted sets, so the XML order of the component entries is kept
	 * and duplicate ids are not removed.
	 */
	private List<IDValue> components;

	@XmlElement(name = "branding")
	public SoftwarePackVersionBranding getBranding() {
		return branding;
	}

	public void setBranding(SoftwarePackVersionBranding branding) {
		this.branding = branding;
	}

	@XmlElement(name = "component")
	public List<IDValue> getComponents() {
		return components;
	}

	public void setComponents(List<IDValue> components) {
		this.components = components;
	}

	@Override
	public SoftwarePackVersion getParent() {
		return (SoftwarePackVersion) super.getParent();
	}

	@Override
	public int compareTo(SoftwarePackVersionComponentCategory o) {
		return CompareUtil.nullSafeCompare(getId(), o.getId());
	}
}
