/*
 * Text keys for a JetBrains descriptor import progress display: title, description and message,
 * each resolved through its KeyMeta name. Interface fields are implicitly static and final.
 */
package com.privavik.pulse.tools.delivery.admin.modules.library;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

public interface ImportJetbrainsDescriptorProgressKeys extends ConsumedKeySet {

	@KeyMeta(name="import.jetbrains.descriptor.progress.title")
	public final TextKey TITLE = new TextKey();
	
	@KeyMeta(name="import.jetbrains.descriptor.progress.description")
	public final TextKey DESCRIPTION = new TextKey();
	
	@KeyMeta(name="import.jetbrains.descriptor.progress.message")
	public final TextKey MESSAGE = new TextKey();
	
}
