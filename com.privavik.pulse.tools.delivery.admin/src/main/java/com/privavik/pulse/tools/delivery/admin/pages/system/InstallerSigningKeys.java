/*
 * Declares the key constants for the installer signing group and its toggle, each annotated with
 * KeyMeta to give its key name. Interface fields are implicitly public static final, so each key
 * is a single shared instance. The title, message and subtitle each have a generic key plus OSX
 * and Windows variants.
 */
package com.privavik.pulse.tools.delivery.admin.pages.system;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.ImageKey;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

public interface InstallerSigningKeys extends ConsumedKeySet {

	/**
	 * Generic group title; the keys with a .osx or .windows suffix below are its platform
	 * variants.
	 */
	@KeyMeta(name = "installer.signing.group.title")
	public final TextKey SIGNING_GROUP = new TextKey();

	@KeyMeta(name = "installer.signing.group.title.osx")
	public final TextKey SIGNING_GROUP_OSX = new TextKey();
	
	@KeyMeta(name = "installer.signing.group.title.windows")
	public final TextKey SIGNING_GROUP_WINDOWS = new TextKey();	
	
	@KeyMeta(name = "installer.signing.group.message")
	public final TextKey SIGNING_MESSAGE = new TextKey();

	@KeyMeta(name = "installer.signing.group.message.osx")
	public final TextKey SIGNING_MESSAGE_OSX = new TextKey();

	@KeyMeta(name = "installer.signing.group.message.windows")
	public final TextKey SIGNING_MESSAGE_WINDOWS = new TextKey();
	
	/**
	 * Signer id and timestamp labels have no generic key, only one key for each of the two
	 * platforms.
	 */
	@KeyMeta(name = "installer.signing.group.osx.signer.id.label")
	public final TextKey SIGNING_OSX_SIGNER_ID_LABEL = new TextKey();	
	
	@KeyMeta(name = "installer.signing.group.osx.signer.timestamp.label")
	public final TextKey SIGNING_OSX_SIGNER_TIMESTAMP_LABEL = new TextKey();	
	
	@KeyMeta(name = "installer.signing.group.windows.signer.id.label")
	public final TextKey SIGNING_WINDOWS_SIGNER_ID_LABEL = new TextKey();	
	
	@KeyMeta(name = "installer.signing.group.windows.signer.timestamp.label")
	public final TextKey SIGNING_WINDOWS_SIGNER_TIMESTAMP_LABEL = new TextKey();	
	
	/**
	 * The bottom message and agent link text each have a single key with no platform variants.
	 */
	@KeyMeta(name = "installer.signing.group.bottom.message")
	public final TextKey SIGNING_BOTTOM_MESSAGE = new TextKey();
	
	@KeyMeta(name = "installer.signing.group.agents.link.text")
	public final TextKey SIGNING_AGENT_LINK = new TextKey();

	@KeyMeta(name = "installer.signing.group.subtitle")
	public final TextKey SIGNING_SUBTITLE = new TextKey();

	@KeyMeta(name = "installer.signing.group.subtitle.osx")
	public final TextKey SIGNING_SUBTITLE_OSX = new TextKey();
	
	@KeyMeta(name = "installer.signing.group.subtitle.windows")
	public final TextKey SIGNING_SUBTITLE_WINDOWS = new TextKey();	
	
	/**
	 * The only ImageKey in the set; every other constant is a TextKey.
	 */
	@KeyMeta(name = "installer.signing.toggle.image")
	public final ImageKey TOOGLE_IMAGE = new ImageKey();	

	@KeyMeta(name = "installer.signing.toggle.title")
	public final TextKey TOOGLE_TITLE = new TextKey();	
	
	@KeyMeta(name = "installer.signing.toggle.subtitle")
	public final TextKey TOOGLE_SUBTITLE = new TextKey();
	
}
