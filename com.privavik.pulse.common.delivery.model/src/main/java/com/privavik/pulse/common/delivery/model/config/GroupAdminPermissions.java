/*
 * Records four optional permissions for group administrators as flag elements. A permission is
 * granted only by the presence of its element, whatever the flag holds. The getter and setter of
 * each flag serve XML binding, and the matching has method turns the presence check into a
 * boolean.
 */
package com.privavik.pulse.common.delivery.model.config;

import com.privavik.pulse.common.delivery.model.FlagValue;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * What group administrators may do besides managing their own packages. Each permission is granted
 * when its flag is present.
 */
@XmlType(name = "group-admin-permissions")
public class GroupAdminPermissions {

	private FlagValue importThirdPartyLibrary;
	private FlagValue createStandalonePackage;
	private FlagValue createSecondaryPackage;
	private FlagValue manageUserAssistance;

	/**
	 * An absent import-third-party-library element leaves the field null on reading, so the
	 * permission is off unless it is written.
	 */
	@XmlElement(name = "import-third-party-library")
	public FlagValue getImportThirdPartyLibrary() {
		return importThirdPartyLibrary;
	}

	public void setImportThirdPartyLibrary(FlagValue importThirdPartyLibrary) {
		this.importThirdPartyLibrary = importThirdPartyLibrary;
	}

	/**
	 * True for any non-null flag, so setting null is the way to withdraw the permission.
	 */
	public boolean hasImportThirdPartyLibrary() {
		return importThirdPartyLibrary != null;
	}

	/**
	 * This flag and the two below follow the same presence rule: null withdraws the permission,
	 * any value grants it.
	 */
	@XmlElement(name = "create-standalone-package")
	public FlagValue getCreateStandalonePackage() {
		return createStandalonePackage;
	}

	public void setCreateStandalonePackage(FlagValue createStandalonePackage) {
		this.createStandalonePackage = createStandalonePackage;
	}

	public boolean hasCreateStandalonePackage() {
		return createStandalonePackage != null;
	}

	@XmlElement(name = "create-secondary-package")
	public FlagValue getCreateSecondaryPackage() {
		return createSecondaryPackage;
	}

	public void setCreateSecondaryPackage(FlagValue createSecondaryPackage) {
		this.createSecondaryPackage = createSecondaryPackage;
	}

	public boolean hasCreateSecondaryPackage() {
		return createSecondaryPackage != null;
	}

	@XmlElement(name = "manage-user-assistance")
	public FlagValue getManageUserAssistance() {
		return manageUserAssistance;
	}

	public void setManageUserAssistance(FlagValue manageUserAssistance) {
		this.manageUserAssistance = manageUserAssistance;
	}

	public boolean hasManageUserAssistance() {
		return manageUserAssistance != null;
	}
}
