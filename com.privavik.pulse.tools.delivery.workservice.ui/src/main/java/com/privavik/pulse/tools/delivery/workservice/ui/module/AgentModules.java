/*
 * Holds the agent's modules and per-server descriptor sequence IDs as a JAXB root element, written
 * as module and server-descriptor-seqid elements. The module set stays null while empty: addModule
 * creates a TreeSet on demand, and removeModule drops the set once its last module is removed.
 */
package com.privavik.pulse.tools.delivery.workservice.ui.module;

import java.net.URI;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class AgentModules {
	private SortedSet<AgentModule> modules;
	private SortedSet<ServerSequenceID> serverDescriptorSequenceIDs;
	
	public AgentModules() {
	}

	/**
	 * Return the set of modules, or null if there are none (use addModule and removeModule to modify it)
	 */
	@XmlElement(name="module")
	public SortedSet<AgentModule> getModules() {
		return modules;
	}

	public void setModules(SortedSet<AgentModule> moduleSet) {
		this.modules = moduleSet;
	}
	
	/**
	 * Linear search for the module that matches both server URI and descriptor ID; returns null
	 * when nothing matches or the set is null.
	 */
	public AgentModule getModuleFor(URI serverURI, String descriptorID) {
		if (modules == null)
			return null;
		for (AgentModule module : modules) {
			if (module.getServerURI().equals(serverURI)
					&& module.getDescriptor().getId().equals(descriptorID)) {
				return module;
			}
		}
		return null; //not found
	}
	
	public void addModule(AgentModule module) {
		if (modules == null)
			modules = new TreeSet<AgentModule>();
		modules.add(module);
	}
	
	public void removeModule(AgentModule module) {
		if (modules == null)
			return;
		modules.remove(module);
		if (modules.isEmpty())
			modules = null;
	}

	@XmlElement(name="server-descriptor-seqid")
	public SortedSet<ServerSequenceID> getServerDescriptorSequenceIDs() {
		return serverDescriptorSequenceIDs;
	}

	public void setServerDescriptorSequenceIDs(
			SortedSet<ServerSequenceID> serverDescriptorSequenceIDs) {
		this.serverDescriptorSequenceIDs = serverDescriptorSequenceIDs;
	}

}
