/*
 * Root XML element with two optional parts: what group administrators may do beyond their own
 * packages, and which admin console navigation nodes are hidden.
 */
package com.privavik.pulse.common.delivery.model.config;

import com.privavik.pulse.common.delivery.model.ImmutableModelObject;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Settings of the whole server that system administrators put through the settings service.
 */
@XmlRootElement(name = "system-wide-settings")
public class SystemWideSettings extends ImmutableModelObject {

	private GroupAdminPermissions groupAdminPermisssions;
	private AdminConsoleSettings adminConsoleSettings;

	/**
	 * Null when the element is absent, so callers must check for null before using the has methods
	 * of the permissions.
	 */
	@XmlElement(name = "group-admin-permissions")
	public GroupAdminPermissions getGroupAdminPermisssions() {
		return groupAdminPermisssions;
	}

	public void setGroupAdminPermisssions(GroupAdminPermissions groupAdminPermisssions) {
		this.groupAdminPermisssions = groupAdminPermisssions;
	}

	@XmlElement(name = "admin-console-settings")
	public AdminConsoleSettings getAdminConsoleSettings() {
		return adminConsoleSettings;
	}

	public void setAdminConsoleSettings(AdminConsoleSettings adminConsoleSettings) {
		this.adminConsoleSettings = adminConsoleSettings;
	}
}
