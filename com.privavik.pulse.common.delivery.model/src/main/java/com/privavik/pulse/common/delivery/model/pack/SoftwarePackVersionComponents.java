/*
 * Wraps the sorted set of a version's components under a single components element. Being a
 * ModelObject, it sits between the version and each component in the parent chain, which
 * SoftwarePackVersionComponent.getParent steps over.
 */
package com.privavik.pulse.common.delivery.model.pack;

import com.privavik.pulse.common.delivery.model.ModelObject;

import java.util.SortedSet;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The components of a pack version.
 */
@XmlType(name = "software-pack-version-components")
public class SoftwarePackVersionComponents extends ModelObject {

	private SortedSet<SoftwarePackVersionComponent> components;

	@XmlElement(name = "component")
	public SortedSet<SoftwarePackVersionComponent> getComponents() {
		return components;
	}

	public void setComponents(SortedSet<SoftwarePackVersionComponent> components) {
		this.components = components;
	}
}
