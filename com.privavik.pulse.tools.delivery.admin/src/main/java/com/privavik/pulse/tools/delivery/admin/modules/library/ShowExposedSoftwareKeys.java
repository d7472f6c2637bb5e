/*
 * Configuration keys for the exposed-software page: its title, message and error message, the
 * software column heading, and that column's image. Each KeyMeta binds a field to its
 * configuration name.
 */
package com.privavik.pulse.tools.delivery.admin.modules.library;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.ImageKey;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

public interface ShowExposedSoftwareKeys extends ConsumedKeySet {
	@KeyMeta(name = "show.exposed.software.page.title")
	public TextKey TITLE = new TextKey();

	@KeyMeta(name = "show.exposed.software.page.message")
	public TextKey MESSAGE = new TextKey();

	@KeyMeta(name = "show.exposed.software.page.error.message")
	public TextKey ERROR_MESSAGE = new TextKey();

	@KeyMeta(name = "show.exposed.software.software.column")
	public TextKey SOFTWARE_COLUMN = new TextKey();

	@KeyMeta(name = "show.exposed.software.software.image")
	public ImageKey SOFTWARE_IMAGE = new ImageKey();
}
