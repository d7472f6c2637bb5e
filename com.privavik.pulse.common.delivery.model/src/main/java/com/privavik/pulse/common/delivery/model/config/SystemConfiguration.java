/*
 * Versioned model object holding the server's default policies and a sorted parameter map. It
 * inherits from VersionedModelObject its identity by class and id, its lock, persist and listener
 * reporting. Both parts may be null when absent from the stored file.
 */
package com.privavik.pulse.common.delivery.model.config;

import com.privavik.pulse.common.delivery.model.VersionedModelObject;
import com.privavik.pulse.common.delivery.model.adapters.ParameterXmlAdapter;

import java.util.SortedMap;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * The committed configuration of the server: default policies and named parameters.
 */
@XmlRootElement(name = "system-configuration")
public class SystemConfiguration extends VersionedModelObject {

	private DefaultPolicies defaultPolicies;
	private SortedMap<String, String> parameters;

	@XmlElement(name = "default-policies")
	public DefaultPolicies getDefaultPolicies() {
		return defaultPolicies;
	}

	public void setDefaultPolicies(DefaultPolicies defaultPolicies) {
		this.defaultPolicies = defaultPolicies;
	}

	/**
	 * The map goes through ParameterXmlAdapter, so it is stored as parameter elements with name
	 * and value attributes and comes back as a TreeMap sorted by name.
	 */
	@XmlElement(name = "parameters")
	@XmlJavaTypeAdapter(ParameterXmlAdapter.class)
	public SortedMap<String, String> getParameters() {
		return parameters;
	}

	public void setParameters(SortedMap<String, String> parameters) {
		this.parameters = parameters;
	}
}
