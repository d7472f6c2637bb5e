package com.privavik.pulse.installer.module.ui.message;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

/**
 * Texts of the page that offers to start the installed software.
 */
public interface BlueprintLaunchKeys extends ConsumedKeySet {

	@KeyMeta(name = "blueprint.launch.title")
	TextKey TITLE = new TextKey();

	@KeyMeta(name = "blueprint.launch.message")
	TextKey MESSAGE = new TextKey();

	@KeyMeta(name = "blueprint.launch.option")
	TextKey LAUNCH = new TextKey();
}
