/*
 * Holds a license group's description and string parameters for JAXB, with the id inherited from
 * ModelObject serving as the sort key. getParameter reads one parameter without the caller
 * checking the map for null, and compareTo orders groups by id through
 * CompareUtil.nullSafeCompare.
 */
package com.privavik.pulse.common.delivery.model.pack;

import com.privavik.pulse.common.delivery.model.CompareUtil;
import com.privavik.pulse.common.delivery.model.ModelObject;
import com.privavik.pulse.common.delivery.model.adapters.ParameterXmlAdapter;

import java.util.SortedMap;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * A license group that a pack version is sold in (id), with its description and parameters.
 */
@XmlType(name = "software-pack-version-license-group")
public class SoftwarePackVersionLicenseGroup extends ModelObject implements Comparable<SoftwarePackVersionLicenseGroup> {

	private String description;
	private SortedMap<String, String> parameters;

	@XmlElement(name = "description")
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	@XmlElement(name = "parameters")
	@XmlJavaTypeAdapter(ParameterXmlAdapter.class)
	public SortedMap<String, String> getParameters() {
		return parameters;
	}

	public void setParameters(SortedMap<String, String> parameters) {
		this.parameters = parameters;
	}

	/**
	 * Returns null both when the map is absent and when the key is missing, so the two cases look
	 * the same to a caller; with parameters null, or with a map lacking "x", getParameter("x")
	 * gives null.
	 */
	public String getParameter(String key) {
		return parameters == null ? null : parameters.get(key);
	}

	@Override
	public int compareTo(SoftwarePackVersionLicenseGroup o) {
		return CompareUtil.nullSafeCompare(getId(), o.getId());
	}
}
