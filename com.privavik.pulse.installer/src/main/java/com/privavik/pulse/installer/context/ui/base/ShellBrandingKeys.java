/*
 * Declares the configuration keys that the installer window's branding reads, each tagged with its
 * configuration name through KeyMeta.
 */
package com.privavik.pulse.installer.context.ui.base;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.ImageKey;
import com.privavik.pulse.installer.annotation.IntegerKey;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

/**
 * The title, window icons and background of the installer window.
 */
public interface ShellBrandingKeys extends ConsumedKeySet {

	@KeyMeta(name = "shell.title")
	TextKey TITLE = new TextKey();

	@KeyMeta(name = "shell.icon.16")
	ImageKey ICON_16 = new ImageKey();

	@KeyMeta(name = "shell.icon.32")
	ImageKey ICON_32 = new ImageKey();

	@KeyMeta(name = "shell.icon.64")
	ImageKey ICON_64 = new ImageKey();

	@KeyMeta(name = "shell.icon.128")
	ImageKey ICON_128 = new ImageKey();

	@KeyMeta(name = "shell.background.image")
	ImageKey BACKGROUND = new ImageKey();

	/**
	 * The only key marked as not required; when it is absent, the branding context falls back to
	 * an 8 pixel indent.
	 */
	@KeyMeta(name = "shell.title.indent", required = false)
	IntegerKey TITLE_INDENT = new IntegerKey();
}
