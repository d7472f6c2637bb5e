/*
 * A JAXB-bound category that names a capability and holds the installable units and software
 * references it exposes, each kept in a sorted set.
 */
package com.privavik.pulse.common.delivery.model;

import com.privavik.pulse.common.delivery.model.pack.ExposedSoftwareReference;

import java.util.SortedSet;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A category of what a pack version offers. A category with a capability applies only to packages
 * that selected that capability. Ordered by name.
 */
@XmlType(name = "exposed-category")
public class ExposedCategory extends ModelObject implements Comparable<ExposedCategory> {

	private String name;
	private String capability;
	/**
	 * Under natural ordering, entries sort by installable unit id, so the set keeps one entry per
	 * id.
	 */
	private SortedSet<ExposedIU> exposedIUs;
	private SortedSet<ExposedSoftwareReference> exposedSoftware;

	@XmlAttribute(name = "name")
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@XmlAttribute(name = "capability")
	public String getCapability() {
		return capability;
	}

	public void setCapability(String capability) {
		this.capability = capability;
	}

	@XmlElement(name = "iu")
	public SortedSet<ExposedIU> getExposedIUs() {
		return exposedIUs;
	}

	public void setExposedIUs(SortedSet<ExposedIU> exposedIUs) {
		this.exposedIUs = exposedIUs;
	}

	@XmlElement(name = "software")
	public SortedSet<ExposedSoftwareReference> getExposedSoftware() {
		return exposedSoftware;
	}

	public void setExposedSoftware(SortedSet<ExposedSoftwareReference> exposedSoftware) {
		this.exposedSoftware = exposedSoftware;
	}

	@Override
	public int compareTo(ExposedCategory o) {
		// Only the name is compared, so in a sorted set two categories with the same name but
		// different capabilities collapse into one; a null name sorts first.
		return CompareUtil.nullSafeCompare(name, o.name);
	}
}
