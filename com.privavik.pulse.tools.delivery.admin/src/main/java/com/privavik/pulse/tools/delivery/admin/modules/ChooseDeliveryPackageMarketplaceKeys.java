/*
 * Configuration key set for the marketplace choice page; its one text key, identified by the
 * KeyMeta name, gives the page title.
 */
package com.privavik.pulse.tools.delivery.admin.modules;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

public interface ChooseDeliveryPackageMarketplaceKeys extends ConsumedKeySet {
	@KeyMeta(name="choose.delivery.package.marketplace.page.title")
	TextKey TITLE = new TextKey();
}
