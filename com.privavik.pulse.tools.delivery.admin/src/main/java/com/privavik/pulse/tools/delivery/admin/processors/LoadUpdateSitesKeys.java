/*
 * Declares image and text configuration keys as shared static constants, each given its lookup
 * name by its KeyMeta annotation, covering stalling-screen content and error descriptions.
 */
package com.privavik.pulse.tools.delivery.admin.processors;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.ImageKey;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

/**
 * Extending ConsumedKeySet lets a processor list this interface in its ConfigurationConsumer
 * annotation, as LoadPackInstallersProcessor does, to declare that it reads these keys.
 */
public interface LoadUpdateSitesKeys extends ConsumedKeySet {
	@KeyMeta(name = "load.update.sites.stalling.image")
	public static final ImageKey STALLING_IMAGE = new ImageKey();
	@KeyMeta(name = "load.update.sites.stalling.message")
	public static final TextKey STALLING_MESSAGE = new TextKey();
	@KeyMeta(name = "load.update.sites.stalling.button.image")
	public static final ImageKey STALLING_BUTTON_IMAGE = new ImageKey();
	@KeyMeta(name = "load.update.sites.stalling.button.tooltip")
	public static final TextKey STALLING_BUTTON_TOOLTIP = new TextKey();
	@KeyMeta(name = "load.update.sites.error.description")
	public static final TextKey ERROR_DESCRIPTION = new TextKey();
	@KeyMeta(name = "load.update.sites.io.error.description")
	public static final TextKey IO_ERROR_DESCRIPTION = new TextKey();
	@KeyMeta(name = "load.update.sites.stalling.error.description")
	public static final TextKey STALLING_ERROR_DESCRIPTION = new TextKey();
}
