/*
 * Declares the two localized text keys, page title and message, read by ReferencedSitesPage under
 * their KeyMeta names.
 */
package com.privavik.pulse.tools.delivery.admin.modules.library;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

/**
 * ReferencedSites module config keys
 *
 */
public interface ReferencedSitesKeys extends ConsumedKeySet {

	@KeyMeta(name="referenced.sites.page.title")
	TextKey TITLE=new TextKey();

	@KeyMeta(name="referenced.sites.page.message")
	TextKey MESSAGE=new TextKey();

}
