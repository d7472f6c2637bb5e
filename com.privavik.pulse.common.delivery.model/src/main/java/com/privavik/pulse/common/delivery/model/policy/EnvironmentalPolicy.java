/*
 * Groups the settings an environmental policy applies, under an environmental-policy XML root: a
 * title attribute plus extra software, extra components, workspace tasks, launching and
 * properties. Apart from the component set, each setting reuses a DeliveryPackage type. The class
 * only stores these values and has no has methods, so callers null-check the getters.
 */
package com.privavik.pulse.common.delivery.model.policy;

import com.privavik.pulse.common.delivery.model.VersionedModelObject;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageExtraSoftware;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageLaunching;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageProperties;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageWorkspaceTasks;

import java.util.SortedSet;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * What every package under the policy gets: extra software and components, workspace tasks,
 * launch arguments and properties.
 */
@XmlRootElement(name = "environmental-policy")
public class EnvironmentalPolicy extends VersionedModelObject {

	private String title;
	private DeliveryPackageExtraSoftware extraSoftware;
	/**
	 * Sorted by EnvironmentalPolicyComponent.compareTo, id first and reference second, so two
	 * components with the same id and reference are kept only once.
	 */
	private SortedSet<EnvironmentalPolicyComponent> extraComponents;
	private DeliveryPackageWorkspaceTasks workspaceTasks;
	private DeliveryPackageLaunching launching;
	private DeliveryPackageProperties properties;

	@XmlAttribute(name = "title")
	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	@XmlElement(name = "extra-software")
	public DeliveryPackageExtraSoftware getExtraSoftware() {
		return extraSoftware;
	}

	public void setExtraSoftware(DeliveryPackageExtraSoftware extraSoftware) {
		this.extraSoftware = extraSoftware;
	}

	/**
	 * The wrapper puts all components inside one extra-components element, each as a component
	 * child; an empty set gives an empty wrapper, while a null set omits it.
	 */
	@XmlElementWrapper(name = "extra-components")
	@XmlElement(name = "component")
	public SortedSet<EnvironmentalPolicyComponent> getExtraComponents() {
		return extraComponents;
	}

	public void setExtraComponents(SortedSet<EnvironmentalPolicyComponent> extraComponents) {
		this.extraComponents = extraComponents;
	}

	@XmlElement(name = "workspace-tasks")
	public DeliveryPackageWorkspaceTasks getWorkspaceTasks() {
		return workspaceTasks;
	}

	public void setWorkspaceTasks(DeliveryPackageWorkspaceTasks workspaceTasks) {
		this.workspaceTasks = workspaceTasks;
	}

	@XmlElement(name = "launching")
	public DeliveryPackageLaunching getLaunching() {
		return launching;
	}

	public void setLaunching(DeliveryPackageLaunching launching) {
		this.launching = launching;
	}

	@XmlElement(name = "properties")
	public DeliveryPackageProperties getProperties() {
		return properties;
	}

	public void setProperties(DeliveryPackageProperties properties) {
		this.properties = properties;
	}
}
