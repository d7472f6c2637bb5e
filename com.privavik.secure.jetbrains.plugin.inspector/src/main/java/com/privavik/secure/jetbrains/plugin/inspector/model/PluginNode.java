package com.privavik.secure.jetbrains.plugin.inspector.model;

import com.intellij.ide.plugins.IdeaPluginDescriptor;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * What a JetBrains plug-in's descriptor (META-INF/plugin.xml) says: id, name, version, vendor and
 * the plug-ins it depends on. It is written as node.xml beside the published plug-in.
 */
@XmlRootElement(name = "plugin-node")
@XmlAccessorType(XmlAccessType.FIELD)
public class PluginNode implements IdeaPluginDescriptor {

	private String id;
	private String name;
	private String version;
	private String vendor;
	@XmlElement(name = "depends")
	private List<String> depends;

	PluginNode() {
	}

	public PluginNode(String id, String name, String version, String vendor, List<String> depends) {
		this.id = id;
		this.name = name;
		this.version = version;
		this.vendor = vendor;
		this.depends = depends;
	}

	public PluginId getPluginId() {
		return new PluginId(id);
	}

	public String getName() {
		return name;
	}

	public String getVersion() {
		return version;
	}

	public String getVendor() {
		return vendor;
	}

	/**
	 * The plug-ins this one needs; optional dependencies are not among them.
	 */
	public Set<PluginId> getDepends() {
		Set<PluginId> ids = new LinkedHashSet<PluginId>();
		if (depends != null)
			for (String dependency : depends)
				ids.add(new PluginId(dependency));
		return ids;
	}
}
