/*
 * Carries the agent module list together with a sequence number, written as a sequence attribute
 * and one module element per descriptor.
 */
package com.privavik.pulse.common.delivery.model.agent;

import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The agent modules a server offers, with the sequence number of that list.
 */
@XmlType(name = "agent-modules")
public class AgentModuleDescriptors {

	/**
	 * Stays 0 when it is never set or the attribute is absent.
	 */
	private long descriptorsSequenceID;
	private List<AgentModuleDescriptor> descriptors;

	@XmlAttribute(name = "sequence")
	public long getDescriptorsSequenceID() {
		return descriptorsSequenceID;
	}

	public void setDescriptorsSequenceID(long descriptorsSequenceID) {
		this.descriptorsSequenceID = descriptorsSequenceID;
	}

	@XmlElement(name = "module")
	public List<AgentModuleDescriptor> getDescriptors() {
		// Returns the held list, which is null when no modules were set or read.
		return descriptors;
	}

	public void setDescriptors(List<AgentModuleDescriptor> descriptors) {
		this.descriptors = descriptors;
	}
}
