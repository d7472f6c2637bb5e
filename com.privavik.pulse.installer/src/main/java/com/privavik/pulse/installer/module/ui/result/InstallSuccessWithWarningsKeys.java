package com.privavik.pulse.installer.module.ui.result;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

/**
 * Texts of the page shown when the installation succeeded with warnings.
 */
public interface InstallSuccessWithWarningsKeys extends ConsumedKeySet {

	@KeyMeta(name = "install.success.warnings.title")
	TextKey TITLE = new TextKey();

	@KeyMeta(name = "install.success.warnings.message")
	TextKey MESSAGE = new TextKey();
}
