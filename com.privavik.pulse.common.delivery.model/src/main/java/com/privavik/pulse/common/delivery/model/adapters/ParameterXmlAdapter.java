/*
 * Lets JAXB write a sorted string map as a list of parameter elements, each with name and value
 * attributes. Reading rebuilds a TreeMap, so keys come back in natural order whatever order the
 * elements had.
 */
package com.privavik.pulse.common.delivery.model.adapters;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * A sorted map of named parameters as a list of parameter elements with name and value attributes.
 */
public class ParameterXmlAdapter extends XmlAdapter<ParameterXmlAdapter.Parameters, SortedMap<String, String>> {

	/**
	 * The wrapper JAXB binds; its public field holds one entry per parameter element.
	 */
	public static class Parameters {
		@XmlElement(name = "parameter")
		public List<Parameter> parameters = new ArrayList<Parameter>();
	}

	public static class Parameter {
		@XmlAttribute(name = "name")
		public String name;
		@XmlAttribute(name = "value")
		public String value;
	}

	@Override
	public Parameters marshal(SortedMap<String, String> map) {
		// A null map gives null, not an empty wrapper.
		if (map == null) {
			return null;
		}
		Parameters parameters = new Parameters();
		for (Map.Entry<String, String> entry : map.entrySet()) {
			Parameter parameter = new Parameter();
			parameter.name = entry.getKey();
			parameter.value = entry.getValue();
			parameters.parameters.add(parameter);
		}
		return parameters;
	}

	@Override
	public SortedMap<String, String> unmarshal(Parameters parameters) {
		if (parameters == null) {
			return null;
		}
		// A name that occurs twice keeps the value of its last element. A parameter without a name
		// makes TreeMap.put throw, because natural ordering rejects null keys.
		SortedMap<String, String> map = new TreeMap<String, String>();
		for (Parameter parameter : parameters.parameters) {
			map.put(parameter.name, parameter.value);
		}
		return map;
	}
}
