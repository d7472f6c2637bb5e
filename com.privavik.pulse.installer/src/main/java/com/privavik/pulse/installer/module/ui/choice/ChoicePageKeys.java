package com.privavik.pulse.installer.module.ui.choice;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

/**
 * Texts of the pages where the user picks one of several options.
 */
public interface ChoicePageKeys extends ConsumedKeySet {

	@KeyMeta(name = "choice.page.title")
	TextKey TITLE = new TextKey();

	@KeyMeta(name = "choice.page.message")
	TextKey MESSAGE = new TextKey();
}
