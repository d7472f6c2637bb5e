/*
 * Declares the three localized text keys, title, description and message, that configure the
 * site-loading progress page; each constant's configuration name comes from its KeyMeta
 * annotation.
 */
package com.privavik.pulse.tools.delivery.admin.modules.library;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

/**
 * Config keys
 * 
 */
public interface LoadSitesProgressKeys extends ConsumedKeySet {

	@KeyMeta(name = "load.sites.progress.title")
	TextKey TITLE = new TextKey();

	@KeyMeta(name = "load.sites.progress.description")
	TextKey DESCRIPTION = new TextKey();

	@KeyMeta(name = "load.sites.progress.message")
	TextKey MESSAGE = new TextKey();

}
