/*
 * Declares three text keys whose configuration names are given by KeyMeta, for the title,
 * description and message of the library version import progress step.
 */
package com.privavik.pulse.tools.delivery.admin.modules.library;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

/**
 * Each key is a separate TextKey instance; the KeyMeta name says which configuration entry
 * supplies its text.
 */
public interface StartLibraryVersionImportProgressKeys extends ConsumedKeySet {
	@KeyMeta(name = "start.library.version.import.progress.title")
	public static final TextKey TITLE = new TextKey();
	
	@KeyMeta(name = "start.library.version.import.progress.description")
	public static final TextKey DESCRIPTION = new TextKey();
	
	@KeyMeta(name = "start.library.version.import.progress.message")
	public static final TextKey MESSAGE = new TextKey();
}
