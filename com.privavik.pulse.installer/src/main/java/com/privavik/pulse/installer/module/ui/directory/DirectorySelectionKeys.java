/*
 * Configuration keys of the installation-folder page: title, message, field and browse texts, then
 * the error messages for a rejected location and one warning. Each constant is a fresh key object
 * named only through its KeyMeta annotation, so the annotation strings are what set the keys
 * apart.
 */
package com.privavik.pulse.installer.module.ui.directory;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

/**
 * Texts of the page that chooses the installation folder.
 */
public interface DirectorySelectionKeys extends ConsumedKeySet {

	@KeyMeta(name = "directory.selection.title")
	TextKey TITLE = new TextKey();

	@KeyMeta(name = "directory.selection.message")
	TextKey MESSAGE = new TextKey();

	@KeyMeta(name = "directory.selection.directory")
	TextKey DIRECTORY = new TextKey();

	@KeyMeta(name = "directory.selection.browse")
	TextKey BROWSE = new TextKey();

	@KeyMeta(name = "directory.selection.browse.message")
	TextKey BROWSE_MESSAGE = new TextKey();

	/**
	 * Each ERROR_ key names a distinct way a location can be rejected;
	 * ERROR_LOCATION_KNOWN_RESTRICTED shares its Java name with the profile key set but uses a
	 * different annotation name.
	 */
	@KeyMeta(name = "directory.selection.error.missing")
	TextKey ERROR_LOCATION_MISSING = new TextKey();

	@KeyMeta(name = "directory.selection.error.root")
	TextKey ERROR_LOCATION_ROOT = new TextKey();

	@KeyMeta(name = "directory.selection.error.file")
	TextKey ERROR_LOCATION_IS_FILE = new TextKey();

	@KeyMeta(name = "directory.selection.error.not.absolute")
	TextKey ERROR_LOCATION_NOT_ABSOLUTE = new TextKey();

	@KeyMeta(name = "directory.selection.error.not.valid")
	TextKey ERROR_LOCATION_NOT_VALID = new TextKey();

	@KeyMeta(name = "directory.selection.error.restricted")
	TextKey ERROR_LOCATION_KNOWN_RESTRICTED = new TextKey();

	@KeyMeta(name = "directory.selection.error.invalid.characters")
	TextKey ERROR_LOCATION_INVALID_CHARACTERS = new TextKey();

	@KeyMeta(name = "directory.selection.error.chars.not.valid")
	TextKey ERROR_LOCATION_CHARS_NOT_VALID = new TextKey();

	@KeyMeta(name = "directory.selection.warning.not.empty")
	TextKey WARNING_LOCATION_NOT_EMPTY = new TextKey();
}
