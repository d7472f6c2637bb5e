package com.privavik.pulse.installer.context.ui.base;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

/**
 * The question asked when the user closes the installer window.
 */
public interface ShellCloseKeys extends ConsumedKeySet {

	@KeyMeta(name = "shell.close.title")
	TextKey TITLE = new TextKey();

	@KeyMeta(name = "shell.close.message")
	TextKey MESSAGE = new TextKey();
}
