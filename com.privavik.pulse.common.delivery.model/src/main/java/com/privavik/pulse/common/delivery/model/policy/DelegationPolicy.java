/*
 * Holds a delegation-policy XML root made of eleven optional FlagValue elements plus a title
 * attribute. Each flag grants one capability by being present, and each has method reports this
 * with a non-null check, so a missing element reads as not granted. The class only stores the
 * flags and does not combine them or check them against each other.
 */
package com.privavik.pulse.common.delivery.model.policy;

import com.privavik.pulse.common.delivery.model.FlagValue;
import com.privavik.pulse.common.delivery.model.VersionedModelObject;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
/**
 * What the administrators of secondary packages may change or do; each capability is granted
 * when its flag is present.
 */
@XmlRootElement(name = "delegation-policy")
public class DelegationPolicy extends VersionedModelObject {

	/**
	 * The only attribute; every capability below is a child element.
	 */
	private String title;
	/**
	 * The FlagValue content is never read here; hasBranding only cares whether the field is null.
	 */
	private FlagValue branding;
	private FlagValue software;
	private FlagValue workspaceTasks;
	private FlagValue notifications;
	private FlagValue groupAssignment;
	private FlagValue controlAuthenticationLevel;
	private FlagValue manageSnapshots;
	private FlagValue promotePackages;
	private FlagValue promoteSecondaryPackages;
	private FlagValue installPrimaryPackage;
	private FlagValue relinkSecondary;

	@XmlAttribute(name = "title")
	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	@XmlElement(name = "branding")
	public FlagValue getBranding() {
		return branding;
	}

	public void setBranding(FlagValue branding) {
		this.branding = branding;
	}

	/**
	 * A present but empty branding element still gives true, because JAXB creates the object
	 * whenever the element appears.
	 */
	public boolean hasBranding() {
		return branding != null;
	}

	@XmlElement(name = "software")
	public FlagValue getSoftware() {
		return software;
	}

	public void setSoftware(FlagValue software) {
		this.software = software;
	}

	public boolean hasSoftware() {
		return software != null;
	}

	@XmlElement(name = "workspace-tasks")
	public FlagValue getWorkspaceTasks() {
		return workspaceTasks;
	}

	public void setWorkspaceTasks(FlagValue workspaceTasks) {
		this.workspaceTasks = workspaceTasks;
	}

	/**
	 * Refers only to the workspace-tasks capability flag; the task definitions themselves are not
	 * held here.
	 */
	public boolean hasWorkspaceTasks() {
		return workspaceTasks != null;
	}

	@XmlElement(name = "notifications")
	public FlagValue getNotifications() {
		return notifications;
	}

	public void setNotifications(FlagValue notifications) {
		this.notifications = notifications;
	}

	public boolean hasNotifications() {
		return notifications != null;
	}

	@XmlElement(name = "group-assignment")
	public FlagValue getGroupAssignment() {
		return groupAssignment;
	}

	public void setGroupAssignment(FlagValue groupAssignment) {
		this.groupAssignment = groupAssignment;
	}

	public boolean hasGroupAssignment() {
		return groupAssignment != null;
	}

	@XmlElement(name = "control-authentication-level")
	public FlagValue getControlAuthenticationLevel() {
		return controlAuthenticationLevel;
	}

	public void setControlAuthenticationLevel(FlagValue controlAuthenticationLevel) {
		this.controlAuthenticationLevel = controlAuthenticationLevel;
	}

	public boolean hasControlAuthenticationLevel() {
		return controlAuthenticationLevel != null;
	}

	@XmlElement(name = "manage-snapshots")
	public FlagValue getManageSnapshots() {
		return manageSnapshots;
	}

	public void setManageSnapshots(FlagValue manageSnapshots) {
		this.manageSnapshots = manageSnapshots;
	}

	/**
	 * Same presence rule as the other has methods; passing null to setManageSnapshots withdraws
	 * the capability in memory.
	 */
	public boolean hasManageSnapshots() {
		return manageSnapshots != null;
	}

	@XmlElement(name = "promote-packages")
	public FlagValue getPromotePackages() {
		return promotePackages;
	}

	public void setPromotePackages(FlagValue promotePackages) {
		this.promotePackages = promotePackages;
	}

	/**
	 * Independent of hasPromoteSecondaryPackages: either flag can be present without the other.
	 */
	public boolean hasPromotePackages() {
		return promotePackages != null;
	}

	@XmlElement(name = "promote-secondary-packages")
	public FlagValue getPromoteSecondaryPackages() {
		return promoteSecondaryPackages;
	}

	public void setPromoteSecondaryPackages(FlagValue promoteSecondaryPackages) {
		this.promoteSecondaryPackages = promoteSecondaryPackages;
	}

	public boolean hasPromoteSecondaryPackages() {
		return promoteSecondaryPackages != null;
	}

	@XmlElement(name = "install-primary-package")
	public FlagValue getInstallPrimaryPackage() {
		return installPrimaryPackage;
	}

	public void setInstallPrimaryPackage(FlagValue installPrimaryPackage) {
		this.installPrimaryPackage = installPrimaryPackage;
	}

	/**
	 * Like every flag here, it is set and cleared only through its setter or by unmarshalling;
	 * nothing derives it from the other flags.
	 */
	public boolean hasInstallPrimaryPackage() {
		return installPrimaryPackage != null;
	}

	@XmlElement(name = "relink-secondary")
	public FlagValue getRelinkSecondary() {
		return relinkSecondary;
	}

	public void setRelinkSecondary(FlagValue relinkSecondary) {
		this.relinkSecondary = relinkSecondary;
	}

	/**
	 * Last of the presence checks. A new capability needs a new field, an XmlElement getter, a
	 * setter and a has method in the same shape.
	 */
	public boolean hasRelinkSecondary() {
		return relinkSecondary != null;
	}
}
