/*
 * Declares the configuration keys read by the admin tool RCP steps: an image source, an optional
 * macOS app bundle id used for the login item, and a launch-at-login label text.
 */
package com.privavik.pulse.installer.admintool.delivery.processors;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.ImageKey;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

public interface DeliveryAdminRCPToolKeys extends ConsumedKeySet {

	@KeyMeta(name = "admin.rcp.tool.source")
	public static final ImageKey ADMIN_TOOL_RCP_SOURCE = new ImageKey();

	@KeyMeta(name = "admin.rcp.tool.app.bundle.id", required = false)
	public static final TextKey ADMIN_TOOL_RCP_APP_BUNDLE_ID = new TextKey();

	@KeyMeta(name = "admin.rcp.tool.launch.at.login.label")
	public static final TextKey ADMIN_TOOL_LAUNCH_AT_LOGIN = new TextKey();

}
