package com.privavik.pulse.tools.delivery.admin.modules.library;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

/**
 * Keys for SetImportBrandingModule.
 */
public interface SetImportBrandingKeys extends ConsumedKeySet
{
	/**
	 * Title for the page.
	 */
	@KeyMeta(name="set.import.branding.page.title")
	static final TextKey TITLE = new TextKey();
	
	/**
	 * Message for the page.
	 */
	@KeyMeta(name="set.import.branding.page.message")
	static final TextKey MESSAGE = new TextKey();
	
	/**
	 * Title for the version branding page.
	 */
	@KeyMeta(name="set.import.version.branding.page.title")
	static final TextKey VERSION_TITLE = new TextKey();
	
	/**
	 * Message for the version branding page.
	 */
	@KeyMeta(name="set.import.version.branding.page.message")
	static final TextKey VERSION_MESSAGE = new TextKey();
	
	/**
	 * Label for the library title field.
	 */
	@KeyMeta(name="set.import.branding.title.label")
	static final TextKey TITLE_LABEL = new TextKey();
	
	/**
	 * Label for the library version field.
	 */
	@KeyMeta(name="set.import.branding.version.label")
	static final TextKey VERSION_LABEL = new TextKey();
	
	/**
	 * Error message when the title field is required but not given.
	 */
	@KeyMeta(name="set.import.branding.error.title.required")
	static final TextKey ERROR_TITLE_REQUIRED = new TextKey();
	
	/**
	 * Error message when the title field is not unique.
	 */
	@KeyMeta(name="set.import.branding.error.title.not.unique")
	static final TextKey ERROR_TITLE_NOT_UNIQUE = new TextKey();
	
	/**
	 * Error message when the version field is required but not given.
	 */
	@KeyMeta(name="set.import.branding.error.version.required")
	static final TextKey ERROR_VERSION_REQUIRED = new TextKey();
	
	/**
	 * Error message when the version field is not valid.
	 */
	@KeyMeta(name="set.import.branding.error.version.invalid")
	static final TextKey ERROR_VERSION_INVALID = new TextKey();
	
	/**
	 * Error message when the version field is not unique.
	 */
	@KeyMeta(name="set.import.branding.error.version.not.unique")
	static final TextKey ERROR_VERSION_NOT_UNIQUE = new TextKey();
}
