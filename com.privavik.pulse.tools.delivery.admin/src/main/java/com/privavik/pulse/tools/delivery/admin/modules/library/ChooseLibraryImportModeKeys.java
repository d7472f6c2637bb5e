/*
 * Declares the configuration keys the library import-mode step reads: a page title, one image for
 * each of three import modes, and a title and warning image for signing. Each key is looked up by
 * the name given in its KeyMeta annotation.
 */
package com.privavik.pulse.tools.delivery.admin.modules.library;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.ImageKey;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

public interface ChooseLibraryImportModeKeys extends ConsumedKeySet {
	@KeyMeta(name="choose.library.import.mode.title")
	TextKey TITLE = new TextKey();

	@KeyMeta(name="choose.library.import.mode.site.image")
	ImageKey SITE_IMAGE = new ImageKey();

	@KeyMeta(name="choose.library.import.mode.binary.image")
	ImageKey BINARY_IMAGE = new ImageKey();

	@KeyMeta(name="choose.library.import.mode.jetbrains.image")
    ImageKey JETBRAINS_IMAGE = new ImageKey();

	/**
	 * Text and image for the signing part of the step, kept apart from the mode keys above.
	 */
	@KeyMeta(name="choose.library.import.signing.title")
	TextKey SIGNING_TITLE = new TextKey();

	@KeyMeta(name="choose.library.import.signing.warning.image")
	ImageKey WARNING_IMAGE = new ImageKey();
}
