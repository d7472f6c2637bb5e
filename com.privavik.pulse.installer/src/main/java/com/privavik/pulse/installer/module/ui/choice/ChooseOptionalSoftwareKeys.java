package com.privavik.pulse.installer.module.ui.choice;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

/**
 * Texts of the page where the user picks a preset of optional software.
 */
public interface ChooseOptionalSoftwareKeys extends ConsumedKeySet {

	@KeyMeta(name = "choose.optional.software.preset")
	TextKey PRESET = new TextKey();
}
