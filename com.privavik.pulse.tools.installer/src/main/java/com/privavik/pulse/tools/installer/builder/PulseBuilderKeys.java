/*
 * Declares the text and image keys that the installer builder reads, each one bound to its
 * property name through KeyMeta. Text keys carry the installer name and the messages and titles it
 * shows, while image keys carry icons and Mac disk image resources.
 */
package com.privavik.pulse.tools.installer.builder;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.ImageKey;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

public interface PulseBuilderKeys extends ConsumedKeySet {

	@KeyMeta( name = "pulse.build.installer.name" )
	TextKey INSTALLER_NAME = new TextKey();

	@KeyMeta( name = "pulse.build.temp.dir.base.name" )
	TextKey TEMP_DIR_BASE_NAME = new TextKey();
	
	@KeyMeta( name = "pulse.build.no.jre.message" )
	TextKey NO_JRE_MESSAGE = new TextKey();

	@KeyMeta( name = "pulse.build.download.failed.jre.message" )
	TextKey DOWNLOAD_FAILED_JRE_MESSAGE = new TextKey();

	@KeyMeta( name = "pulse.build.download.confirmation.message" )
	TextKey DOWNLOAD_CONFIRMATION_MESSAGE = new TextKey();
	
	/**
	 * The JRE download location is split by 32-bit and 64-bit; both keys set required to false,
	 * unlike the message keys above.
	 */
	@KeyMeta( name = "pulse.build.installer.jre.download.url.32bit", 
			  required = false )
	TextKey INSTALLER_JRE_DOWNLOAD_URL_32BIT = new TextKey();

	@KeyMeta( name = "pulse.build.installer.jre.download.url.64bit", 
			  required = false )
	TextKey INSTALLER_JRE_DOWNLOAD_URL_64BIT = new TextKey();

	/**
	 * Both self-extractor messages set required to false.
	 */
	@KeyMeta( name = "pulse.build.installer.broken.file.message",
			  required = false )
	TextKey INSTALLER_BROKEN_SFX_FILE_MESSAGE = new TextKey();

	@KeyMeta( name = "pulse.build.installer.insufficient.disk.space.message",
			  required = false )
	TextKey INSTALLER_SFX_INSUFFICIENT_DISK_SPACE_MESSAGE = new TextKey();

	@KeyMeta( name = "pulse.build.title.message" )
	TextKey TITLE_MESSAGE = new TextKey();
	
	@KeyMeta( name = "pulse.build.jre.download.title" )
	TextKey JRE_DOWNLOAD_TITLE = new TextKey();

	@KeyMeta( name = "pulse.build.jre.extract.title" )
	TextKey JRE_EXTRACT_TITLE = new TextKey();

	@KeyMeta( name = "pulse.build.extract.title" )
	TextKey EXTRACT_TITLE = new TextKey();

	@KeyMeta( name = "pulse.build.installer.windows.icon", required = false )
	ImageKey INSTALLER_WINDOWS_ICON = new ImageKey();

	@KeyMeta( name = "pulse.build.installer.mac.icon", required = false )
	ImageKey INSTALLER_MAC_ICON = new ImageKey();

	/**
	 * The disk image's DS_Store and icns resources are declared as ImageKey, while the
	 * background's file name is a TextKey.
	 */
	@KeyMeta( name = "pulse.build.installer.mac.dmg.dsstore", required = false )
	ImageKey INSTALLER_MAC_DMG_DSSTORE = new ImageKey();

	@KeyMeta( name = "pulse.build.installer.mac.dmg.background.png", required = false )
	ImageKey INSTALLER_MAC_DMG_BACKGROUND_PNG = new ImageKey();

	@KeyMeta( name = "pulse.build.installer.mac.dmg.background.filename", required = false )
	TextKey INSTALLER_MAC_DMG_BACKGROUND_FILENAME = new TextKey();
	
	@KeyMeta( name = "pulse.build.installer.mac.dmg.icon.icns", required = false )
	ImageKey INSTALLER_MAC_DMG_ICON_ICNS = new ImageKey();
	
}
