/*
 * Holds the single TextKey for the upgrade error description; the KeyMeta name ties the constant
 * to its text, and being an interface field it is one shared instance.
 */
package com.privavik.pulse.installer.processor.offline.perform;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

/**
 * Texts of the processors that upgrade a profile.
 */
public interface UpdateProfileKeys extends ConsumedKeySet {

	@KeyMeta(name = "update.profile.error.description")
	TextKey ERROR_DESCRIPTION = new TextKey();
}
