package com.privavik.pulse.common.delivery.model.config;

import java.util.SortedSet;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;

/**
 * How the admin console looks for this server: the ids of navigation nodes it hides.
 */
@XmlType(name = "admin-console-settings")
public class AdminConsoleSettings {

	private SortedSet<String> nodesToFilter;

	@XmlElementWrapper(name = "nodes-to-filter")
	@XmlElement(name = "node")
	public SortedSet<String> getNodesToFilter() {
		return nodesToFilter;
	}

	public void setNodesToFilter(SortedSet<String> nodesToFilter) {
		this.nodesToFilter = nodesToFilter;
	}
}
