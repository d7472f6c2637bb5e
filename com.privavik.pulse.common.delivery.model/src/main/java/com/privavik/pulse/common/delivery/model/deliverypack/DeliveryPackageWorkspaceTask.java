/*
 * Holds one workspace task as a JAXB bean. Type, path, checksum, modification time and os are XML
 * attributes, while fromPolicy and fromPrincipal are transient markers that never reach the XML.
 * clone delegates to ModelObject and narrows the return type.
 */
package com.privavik.pulse.common.delivery.model.deliverypack;

import com.privavik.pulse.common.delivery.model.ModelObject;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/**
 * A file run on end users' workspaces (preferences, project set, task class...): its path in the
 * package content, checksum and change time; os is set for policy tasks limited to one system.
 */
@XmlType(name = "delivery-package-workspace-task")
public class DeliveryPackageWorkspaceTask extends ModelObject {

	private DeliveryPackageWorkspaceTaskType type;
	private String path;
	private String checksum;
	/**
	 * A plain long that reads as 0 until it is set.
	 */
	private long modifiedOn;
	/**
	 * DeliveryPackageWorkspaceTasks.addTask sets this field from the scope, and getRawTasks picks
	 * tasks for ALL only when it is null. Unlike property filtering, an empty string does not
	 * count as all systems there.
	 */
	private String os;
	private boolean fromPolicy;
	private boolean fromPrincipal;

	@XmlAttribute(name = "type")
	public DeliveryPackageWorkspaceTaskType getType() {
		return type;
	}

	public void setType(DeliveryPackageWorkspaceTaskType type) {
		this.type = type;
	}

	@XmlAttribute(name = "path")
	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	@XmlAttribute(name = "checksum")
	public String getChecksum() {
		return checksum;
	}

	public void setChecksum(String checksum) {
		this.checksum = checksum;
	}

	@XmlAttribute(name = "modified-on")
	public long getModifiedOn() {
		return modifiedOn;
	}

	public void setModifiedOn(long modifiedOn) {
		this.modifiedOn = modifiedOn;
	}

	@XmlAttribute(name = "os")
	public String getOs() {
		return os;
	}

	public void setOs(String os) {
		this.os = os;
	}

	/**
	 * Both transient markers are lost when a task is written to XML and read back.
	 */
	@XmlTransient
	public boolean isFromPolicy() {
		return fromPolicy;
	}

	public void setFromPolicy(boolean fromPolicy) {
		this.fromPolicy = fromPolicy;
	}

	@XmlTransient
	public boolean isFromPrincipal() {
		return fromPrincipal;
	}

	public void setFromPrincipal(boolean fromPrincipal) {
		this.fromPrincipal = fromPrincipal;
	}

	@Override
	public DeliveryPackageWorkspaceTask clone() {
		return (DeliveryPackageWorkspaceTask) super.clone();
	}
}
