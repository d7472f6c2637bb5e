/*
 * Message keys for folder errors and warnings that apply to profiles, plus two flags; each
 * constant is a key object whose name is given only by its KeyMeta annotation.
 */
package com.privavik.pulse.installer.module.ui.directory;

import com.privavik.pulse.installer.annotation.BooleanKey;
import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

/**
 * Texts and rules of the folder choice for an installed profile.
 */
public interface DirectorySelectionForProfileKeys extends ConsumedKeySet {

	@KeyMeta(name = "directory.profile.error.restricted")
	TextKey ERROR_LOCATION_KNOWN_RESTRICTED = new TextKey();

	@KeyMeta(name = "directory.profile.warning.restricted")
	TextKey WARNING_LOCATION_TYPICALLY_RESTRICTED = new TextKey();

	@KeyMeta(name = "directory.profile.error.i18n")
	TextKey ERROR_LOCATION_CONTAINS_I18N_CHARS = new TextKey();

	@KeyMeta(name = "directory.profile.error.mac.parent")
	TextKey ERROR_LOCATION_NEEDS_ADDITIONAL_PARENT_ON_MAC = new TextKey();

	/**
	 * The two BooleanKey flags are the only keys here marked required = false.
	 */
	@KeyMeta(name = "directory.profile.restricted.fatal", required = false)
	BooleanKey RESTRICTED_LOCATION_FATAL_ERROR = new BooleanKey();

	@KeyMeta(name = "directory.profile.i18n.fatal", required = false)
	BooleanKey I18N_LOCATION_FATAL_ERROR = new BooleanKey();
}
