package com.privavik.pulse.installer.module.ui.configure;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

/**
 * Texts of the page that asks the user to accept the licences.
 */
public interface LicenseAcceptanceKeys extends ConsumedKeySet {

	@KeyMeta(name = "license.acceptance.title")
	TextKey TITLE = new TextKey();

	@KeyMeta(name = "license.acceptance.accept")
	TextKey ACCEPTANCE = new TextKey();
}
