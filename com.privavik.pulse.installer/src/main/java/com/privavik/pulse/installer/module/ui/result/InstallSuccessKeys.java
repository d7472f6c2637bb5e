/*
 * Keys of the success page: a title, description, image, message and launch text. The image is the
 * only ImageKey, and each constant is named solely by its KeyMeta annotation.
 */
package com.privavik.pulse.installer.module.ui.result;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.ImageKey;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

/**
 * Texts and image of the page shown when the installation succeeded.
 */
public interface InstallSuccessKeys extends ConsumedKeySet {

	@KeyMeta(name = "install.success.title")
	TextKey TITLE = new TextKey();

	@KeyMeta(name = "install.success.description")
	TextKey DESCRIPTION = new TextKey();

	@KeyMeta(name = "install.success.image")
	ImageKey IMAGE = new ImageKey();

	@KeyMeta(name = "install.success.message")
	TextKey MESSAGE = new TextKey();

	@KeyMeta(name = "install.success.launch")
	TextKey LAUNCH = new TextKey();
}
