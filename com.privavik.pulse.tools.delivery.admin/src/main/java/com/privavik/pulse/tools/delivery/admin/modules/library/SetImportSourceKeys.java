package com.privavik.pulse.tools.delivery.admin.modules.library;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.ImageKey;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

/**
 * Keys for SetImportSourceModule.
 */
public interface SetImportSourceKeys extends ConsumedKeySet
{
	/**
	 * Title for the page.
	 */
	@KeyMeta(name="set.import.source.page.title")
	static final TextKey TITLE = new TextKey();
	
	/**
	 * Message for the page.
	 */
	@KeyMeta(name="set.import.source.page.message")
	static final TextKey MESSAGE = new TextKey();
	
	/**
	 * Column label for the site locations column.
	 */
	@KeyMeta(name="set.import.source.site.column")
	static final TextKey SITE_COLUMN = new TextKey();
	
	/**
	 * Add site image.
	 */
	@KeyMeta(name="set.import.source.add.site.image")
	static final ImageKey ADD_SITE_IMAGE = new ImageKey();
	
	/**
	 * Text for the add site button.
	 */
	@KeyMeta(name="set.import.source.add.site")
	static final TextKey ADD_SITE = new TextKey();
	
	/**
	 * Title for the add site dialog.
	 */
	@KeyMeta(name="set.import.source.add.site.title")
	static final TextKey ADD_SITE_TITLE = new TextKey();
	
	/**
	 * Message for the add site dialog.
	 */
	@KeyMeta(name="set.import.source.add.site.message")
	static final TextKey ADD_SITE_MESSAGE = new TextKey();
	
	/**
	 * Error message when the add site source is required.
	 */
	@KeyMeta(name="set.import.source.add.site.error.source.required")
	static final TextKey ERROR_ADD_SITE_SOURCE_REQUIRED = new TextKey();
	
	/**
	 * Error message when the add site source is not valid.
	 */
	@KeyMeta(name="set.import.source.add.site.error.source.not.valid")
	static final TextKey ERROR_ADD_SITE_SOURCE_NOT_VALID = new TextKey();
	
	/**
	 * Error message when the add site source is not unique.
	 */
	@KeyMeta(name="set.import.source.add.site.error.source.not.unique")
	static final TextKey ERROR_ADD_SITE_SOURCE_NOT_UNIQUE = new TextKey();
	
	/**
	 * Remove site image.
	 */
	@KeyMeta(name="set.import.source.remove.site.image")
	static final ImageKey REMOVE_SITE_IMAGE = new ImageKey();
	
	/**
	 * Text for the remove site button.
	 */
	@KeyMeta(name="set.import.source.remove.site")
	static final TextKey REMOVE_SITE = new TextKey();
	
	/**
	 * Archive site image.
	 */
	@KeyMeta(name="set.import.source.archive.site.image")
	static final ImageKey ARCHIVE_SITE_IMAGE = new ImageKey();
	
	/**
	 * Text for the archive site button.
	 */
	@KeyMeta(name="set.import.source.archive.site")
	static final TextKey ARCHIVE_SITE = new TextKey();
	
	/**
	 * Column label for the dependencies column.
	 */
	@KeyMeta(name="set.import.source.dependency.column")
	static final TextKey DEPENDENCY_COLUMN = new TextKey();
	
	/**
	 * Third party library image for the library dependencies view.
	 */
	@KeyMeta(name="set.import.source.third.party.library.image")
	static final ImageKey THIRD_PARTY_LIBRARY_IMAGE = new ImageKey();
	
	/**
	 * Source site image for the library dependencies view.
	 */
	@KeyMeta(name="set.import.source.source.site.image")
	static final ImageKey SOURCE_SITE_IMAGE = new ImageKey();
}
