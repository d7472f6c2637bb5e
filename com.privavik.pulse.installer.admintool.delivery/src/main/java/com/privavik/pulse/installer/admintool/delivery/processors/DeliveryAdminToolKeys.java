/*
 * Declares the configuration keys that the admin-tool delivery processors read through
 * IConfigurationContext.get. Each key is bound by @KeyMeta to a configuration name and is typed as
 * either an image key or a text key. Processors list this interface in @ConfigurationConsumer to
 * declare that they consume these keys. The identifier qualifier is the only key marked required =
 * false.
 */
package com.privavik.pulse.installer.admintool.delivery.processors;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.ImageKey;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

public interface DeliveryAdminToolKeys extends ConsumedKeySet
{
	@KeyMeta(name = "admin.tool.settings")
	ImageKey ADMIN_TOOL_SETTINGS = new ImageKey();

	/**
	 * Registry key for locating an existing installation, and the prefix of the qualified key when
	 * a qualifier is set.
	 */
	@KeyMeta(name = "admin.tool.identifier")
	TextKey ADMIN_TOOL_ID = new TextKey();

	/**
	 * When non-empty, the installation registry key becomes ID + "." + qualifier; null or empty
	 * means the plain ID is used.
	 */
	@KeyMeta(name = "admin.tool.identifier.qualifier", required = false)
	TextKey ADMIN_TOOL_ID_QUALIFIER = new TextKey();

	@KeyMeta(name = "admin.tool.public.version")
	TextKey ADMIN_TOOL_PUBLIC_VERSION = new TextKey();

	/**
	 * Parsed as an OSGi Version and compared with the first line of version.txt in the install
	 * folder; a value that fails to parse makes the install counted as upgradeable.
	 */
	@KeyMeta(name = "admin.tool.internal.version")
	TextKey ADMIN_TOOL_INTERNAL_VERSION = new TextKey();

	@KeyMeta(name = "admin.tool.folder.name")
	TextKey ADMIN_TOOL_FOLDER_NAME = new TextKey();

	/**
	 * Given without extension; the launch processor appends ".exe" only on win32.
	 */
	@KeyMeta(name = "admin.tool.exe.name")
	TextKey ADMIN_TOOL_EXE_NAME = new TextKey();

	/**
	 * Text placed into the single License published as applicable.
	 */
	@KeyMeta(name = "license.value")
	TextKey LICENSE = new TextKey();

	@KeyMeta(name = "admin.tool.shortcut.title")
	TextKey SHORTCUT_TITLE = new TextKey();

	@KeyMeta(name = "admin.tool.shortcut.description")
	TextKey SHORTCUT_DESCRIPTION = new TextKey();
	
	@KeyMeta(name = "admin.tool.shortcut.group")
	TextKey SHORTCUT_GROUP = new TextKey();

	@KeyMeta(name = "admin.tool.shortcut.icon.windows")
	ImageKey SHORTCUT_ICON_WINDOWS = new ImageKey();

	@KeyMeta(name = "admin.tool.shortcut.icon.mac")
	ImageKey SHORTCUT_ICON_MAC = new ImageKey();

	@KeyMeta(name = "admin.tool.shortcut.icon.linux")
	ImageKey SHORTCUT_ICON_LINUX = new ImageKey();

	@KeyMeta(name = "uninstall.icon.mac")
	ImageKey SHORTCUT_UNINSTALL_ICON_MAC = new ImageKey();
	
	@KeyMeta(name = "uninstall.icon.windows")
	ImageKey SHORTCUT_UNINSTALL_ICON_WINDOWS = new ImageKey();

	@KeyMeta(name = "uninstall.icon.linux")
	ImageKey SHORTCUT_UNINSTALL_ICON_LINUX = new ImageKey();

	@KeyMeta(name = "admin.tool.add.remove.display.name")
	TextKey ADD_REMOVE_DISPLAY_NAME = new TextKey();

	@KeyMeta(name = "admin.tool.add.remove.publisher")
	TextKey ADD_REMOVE_PUBLISHER = new TextKey();
	
	@KeyMeta(name = "admin.tool.add.remove.help.link")
	TextKey ADD_REMOVE_HELP_LINK = new TextKey();

	@KeyMeta(name = "admin.tool.add.remove.info.about.link")
	TextKey ADD_REMOVE_INFO_ABOUT_LINK = new TextKey();
	
	@KeyMeta(name = "admin.tool.add.remove.help.phone")
	TextKey ADD_REMOVE_HELP_PHONE = new TextKey();

	@KeyMeta(name = "admin.tool.uninstall.sequence")
	TextKey UNINSTALL_SEQUENCE = new TextKey();
}
