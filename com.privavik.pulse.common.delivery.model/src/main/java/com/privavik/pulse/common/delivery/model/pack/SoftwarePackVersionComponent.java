/*
 * A component of a pack version as read from XML: its branding, free-form parameters and optional
 * filters. Components are held in a SoftwarePackVersionComponents wrapper, so getParent steps over
 * that wrapper to reach the version. Sorted sets of components order them by id.
 */
package com.privavik.pulse.common.delivery.model.pack;

import com.privavik.pulse.common.delivery.model.CompareUtil;
import com.privavik.pulse.common.delivery.model.ModelObject;
import com.privavik.pulse.common.delivery.model.adapters.ParameterXmlAdapter;

import java.util.SortedMap;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * A component of a pack version that packages can require. Filters (license, platform) limit who
 * may get it; none means everyone. Ordered by id.
 */
@XmlAccessorType(XmlAccessType.NONE)
@XmlType(name = "software-pack-version-component")
public class SoftwarePackVersionComponent extends ModelObject implements Comparable<SoftwarePackVersionComponent> {

	private SoftwarePackVersionBranding branding;
	private SortedMap<String, String> parameters;
	private SoftwarePackVersionComponentFilters filters;

	@XmlElement(name = "branding")
	public SoftwarePackVersionBranding getBranding() {
		return branding;
	}

	public void setBranding(SoftwarePackVersionBranding branding) {
		this.branding = branding;
	}

	@XmlElement(name = "parameters")
	@XmlJavaTypeAdapter(ParameterXmlAdapter.class)
	public SortedMap<String, String> getParameters() {
		return parameters;
	}

	public void setParameters(SortedMap<String, String> parameters) {
		this.parameters = parameters;
	}

	@XmlElement(name = "filters")
	public SoftwarePackVersionComponentFilters getFilters() {
		return filters;
	}

	public void setFilters(SoftwarePackVersionComponentFilters filters) {
		this.filters = filters;
	}

	/**
	 * Returns null both when the key is missing and when the component had no parameters element.
	 */
	public String getParameter(String key) {
		return parameters == null ? null : parameters.get(key);
	}

	@Override
	public int compareTo(SoftwarePackVersionComponent o) {
		// Components that compare equal by id collapse into one entry in the sorted set that holds
		// them.
		return CompareUtil.nullSafeCompare(getId(), o.getId());
	}

	/**
	 * The pack version, past the components list that holds the component.
	 */
	@Override
	public SoftwarePackVersion getParent() {
		ModelObject parent = super.getParent();
		// Steps one level past a SoftwarePackVersionComponents parent; any other parent is cast
		// directly. A parent that is neither throws ClassCastException.
		return (SoftwarePackVersion) (parent instanceof SoftwarePackVersionComponents ? parent.getParent() : parent);
	}
}
