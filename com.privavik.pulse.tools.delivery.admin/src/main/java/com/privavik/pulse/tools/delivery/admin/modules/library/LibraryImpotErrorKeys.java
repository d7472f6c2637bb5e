/*
 * Text keys for the library import error page's title and message, each resolved through the name
 * in its KeyMeta annotation.
 */
package com.privavik.pulse.tools.delivery.admin.modules.library;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

public interface LibraryImpotErrorKeys extends ConsumedKeySet {

	@KeyMeta(name="library.import.error.title")
	public static final TextKey TITLE = new TextKey();
	
	@KeyMeta(name="library.import.error.message")
	public static final TextKey MESSAGE = new TextKey();
	
}
