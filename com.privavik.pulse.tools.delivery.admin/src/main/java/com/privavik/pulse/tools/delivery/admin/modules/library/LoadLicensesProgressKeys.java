/*
 * Text keys for the title, description and message of the license loading progress module, each
 * looked up by its KeyMeta name.
 */
package com.privavik.pulse.tools.delivery.admin.modules.library;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

public interface LoadLicensesProgressKeys extends ConsumedKeySet {

	@KeyMeta(name="load.licenses.progress.title")
	public final TextKey TITLE = new TextKey();
	
	@KeyMeta(name="load.licenses.progress.description")
	public final TextKey DESCRIPTION = new TextKey();
	
	@KeyMeta(name="load.licenses.progress.message")
	public final TextKey MESSAGE = new TextKey();
	
}
