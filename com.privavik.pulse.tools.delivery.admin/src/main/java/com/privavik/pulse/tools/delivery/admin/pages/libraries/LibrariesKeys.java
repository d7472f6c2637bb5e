/*
 * Declares the configuration keys used by the libraries pages: text keys for labels, titles,
 * messages and dialog strings, and image keys for icons. Each constant is its own TextKey or
 * ImageKey instance, bound by @KeyMeta to a dotted name string. A value is read by passing the
 * constant to the dashboard configuration, as LibrariesSection does for its group caption. The
 * @KeyMeta name string, not the Java constant name, identifies the entry.
 */
package com.privavik.pulse.tools.delivery.admin.pages.libraries;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.ImageKey;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

/**
 * Interface fields are implicitly public static final, so the modifiers written on each constant
 * change nothing.
 */
public interface LibrariesKeys extends ConsumedKeySet
{
	//libraries in the tree

	@KeyMeta(name="libraries.node.label")
	public static final TextKey	NODE_LABEL = new TextKey();

	/**
	 * Most name strings here follow a "libraries.<area>.<item>" pattern; the constant names mirror
	 * them in upper case.
	 */
	@KeyMeta(name="libraries.standard.node.label")
	public static final TextKey	STANDARD_NODE_LABEL = new TextKey();

	/**
	 * Counterpart of STANDARD_NODE_LABEL; the two differ only by "standard" versus "third.party"
	 * in the name string.
	 */
	@KeyMeta(name="libraries.third.party.node.label")
	public static final TextKey	THIRD_PARTY_NODE_LABEL = new TextKey();

	//standard page

	@KeyMeta(name="libraries.standard.page.title")
	public static final TextKey	STANDARD_PAGE_TITLE = new TextKey();

	/**
	 * Forms a title, message and image trio with STANDARD_PAGE_TITLE and STANDARD_PAGE_IMAGE.
	 */
	@KeyMeta(name="libraries.standard.page.message")
	public static final TextKey	STANDARD_PAGE_MESSAGE = new TextKey();

	/**
	 * An ImageKey rather than a TextKey, so it names an image entry instead of a string.
	 */
	@KeyMeta(name="libraries.standard.page.image")
	public static final ImageKey STANDARD_PAGE_IMAGE = new ImageKey();

	//third party page

	@KeyMeta(name="libraries.third.party.page.title")
	public static final TextKey THIRD_PARTY_PAGE_TITLE = new TextKey();

	/**
	 * Mirrors STANDARD_PAGE_MESSAGE with "third.party" in place of "standard".
	 */
	@KeyMeta(name="libraries.third.party.page.message")
	public static final TextKey THIRD_PARTY_PAGE_MESSAGE = new TextKey();

	/**
	 * Mirrors STANDARD_PAGE_IMAGE for the third-party page.
	 */
	@KeyMeta(name="libraries.third.party.page.image")
	public static final ImageKey THIRD_PARTY_PAGE_IMAGE = new ImageKey();

	//page

	@KeyMeta(name="libraries.third.party.library.image")
	public static final ImageKey THIRD_PARTY_LIBRARY_IMAGE = new ImageKey();

	/**
	 * This and the neighbouring keys under the page group are all ImageKeys.
	 */
	@KeyMeta(name="libraries.third.party.library.dependency.image")
	public static final ImageKey THIRD_PARTY_LIBRARY_DEPENDENCY_IMAGE = new ImageKey();

	/**
	 * Shares the "libraries.third.party.library" prefix with the two keys above it.
	 */
	@KeyMeta(name="libraries.third.party.library.version.image")
	public static final ImageKey THIRD_PARTY_LIBRARY_VERSION_IMAGE = new ImageKey();

	/**
	 * Unlike the keys just above, this name string drops "third.party": it is
	 * "libraries.source.site.image".
	 */
	@KeyMeta(name="libraries.source.site.image")
	public static final ImageKey SOURCE_SITE_IMAGE = new ImageKey();

	/**
	 * Also drops "third.party" from its name string, like SOURCE_SITE_IMAGE.
	 */
	@KeyMeta(name="libraries.pack.dependency.image")
	public static final ImageKey PACK_DEPENDENCY_IMAGE = new ImageKey();

	/**
	 * Last image key of the page group; text keys for the libraries section follow.
	 */
	@KeyMeta(name="libraries.exposed.software.image")
	public static final ImageKey EXPOSED_SOFTWARE_IMAGE = new ImageKey();


	//libraries section

	@KeyMeta(name="libraries.title.table.column")
	public static final TextKey	LIBRARIES_TITLE_TABLE_COLUMN = new TextKey();

	/**
	 * Read by LibrariesSection.createControls as the caption of the libraries group.
	 */
	@KeyMeta(name="libraries.libraries.section")
	public static final TextKey	LIBRARIES_SECTION = new TextKey();

	/**
	 * Import keys nest under "libraries.libraries.section.third.party.import"; the error keys
	 * below extend that string.
	 */
	@KeyMeta(name="libraries.libraries.section.third.party.import")
	public static final TextKey	LIBRARIES_SECTION_THIRD_PARTY_IMPORT = new TextKey();

	/**
	 * The import error set has a title, a close and a message key, plus a separate definition
	 * error message.
	 */
	@KeyMeta(name="libraries.libraries.section.third.party.import.error.title")
	public static final TextKey	LIBRARIES_SECTION_THIRD_PARTY_IMPORT_ERROR_TITLE = new TextKey();

	/**
	 * Sibling of the import error title under the same ".error" prefix.
	 */
	@KeyMeta(name="libraries.libraries.section.third.party.import.error.close")
	public static final TextKey	LIBRARIES_SECTION_THIRD_PARTY_IMPORT_ERROR_CLOSE = new TextKey();

	/**
	 * General import error message; the definition-specific message follows as its own key.
	 */
	@KeyMeta(name="libraries.libraries.section.third.party.import.error.message")
	public static final TextKey	LIBRARIES_SECTION_THIRD_PARTY_IMPORT_ERROR_MESSAGE = new TextKey();

	/**
	 * Inserts "definition" before ".error.message", so it is a separate entry from the general
	 * import error message.
	 */
	@KeyMeta(name="libraries.libraries.section.third.party.import.definition.error.message")
	public static final TextKey	LIBRARIES_SECTION_THIRD_PARTY_IMPORT_DEFINITION_ERROR_MESSAGE = new TextKey();

	/**
	 * Delete keys nest under "...third.party.delete"; this one has no suffix.
	 */
	@KeyMeta(name="libraries.libraries.section.third.party.delete")
	public static final TextKey	LIBRARIES_SECTION_THIRD_PARTY_DELETE = new TextKey();

	/**
	 * Delete keys have a title and a confirm entry, which import lacks.
	 */
	@KeyMeta(name="libraries.libraries.section.third.party.delete.title")
	public static final TextKey	LIBRARIES_SECTION_THIRD_PARTY_DELETE_TITLE = new TextKey();

	/**
	 * Confirm text for delete; import has no matching confirm key.
	 */
	@KeyMeta(name="libraries.libraries.section.third.party.delete.confirm")
	public static final TextKey	LIBRARIES_SECTION_THIRD_PARTY_DELETE_CONFIRM = new TextKey();

	/**
	 * Delete errors have a title and a close key but no message key, unlike import errors.
	 */
	@KeyMeta(name="libraries.libraries.section.third.party.delete.error.title")
	public static final TextKey	LIBRARIES_SECTION_THIRD_PARTY_DELETE_ERROR_TITLE = new TextKey();

	/**
	 * Closes the delete set of the libraries section.
	 */
	@KeyMeta(name="libraries.libraries.section.third.party.delete.error.close")
	public static final TextKey	LIBRARIES_SECTION_THIRD_PARTY_DELETE_ERROR_CLOSE = new TextKey();

	//library versions section

	@KeyMeta(name="libraries.library.versions.section")
	public static final TextKey	LIBRARY_VERSIONS_SECTION = new TextKey();

	/**
	 * One subtitle key exists for each kind, standard and third party.
	 */
	@KeyMeta(name="libraries.library.versions.section.standard.subtitle")
	public static final TextKey	LIBRARY_VERSIONS_SECTION_STANDARD_SUBTITLE = new TextKey();

	/**
	 * Third-party counterpart of the standard subtitle.
	 */
	@KeyMeta(name="libraries.library.versions.section.third.party.subtitle")
	public static final TextKey	LIBRARY_VERSIONS_SECTION_THIRD_PARTY_SUBTITLE = new TextKey();

	/**
	 * From here to LIBRARY_VERSIONS_SECTION_THIRD_PARTY_DELETE_ERROR_CLOSE the keys mirror the
	 * third-party import and delete set of the libraries section, under the
	 * "libraries.library.versions.section" prefix.
	 */
	@KeyMeta(name="libraries.library.versions.section.third.party.import")
	public static final TextKey	LIBRARY_VERSIONS_SECTION_THIRD_PARTY_IMPORT = new TextKey();

	/**
	 * Same shape as the libraries section import error title.
	 */
	@KeyMeta(name="libraries.library.versions.section.third.party.import.error.title")
	public static final TextKey	LIBRARY_VERSIONS_SECTION_THIRD_PARTY_IMPORT_ERROR_TITLE = new TextKey();

	/**
	 * Mirrors the libraries section import error close.
	 */
	@KeyMeta(name="libraries.library.versions.section.third.party.import.error.close")
	public static final TextKey	LIBRARY_VERSIONS_SECTION_THIRD_PARTY_IMPORT_ERROR_CLOSE = new TextKey();

	/**
	 * Mirrors the libraries section import error message.
	 */
	@KeyMeta(name="libraries.library.versions.section.third.party.import.error.message")
	public static final TextKey	LIBRARY_VERSIONS_SECTION_THIRD_PARTY_IMPORT_ERROR_MESSAGE = new TextKey();

	/**
	 * Mirrors the definition-specific import error message.
	 */
	@KeyMeta(name="libraries.library.versions.section.third.party.import.definition.error.message")
	public static final TextKey	LIBRARY_VERSIONS_SECTION_THIRD_PARTY_IMPORT_DEFINITION_ERROR_MESSAGE = new TextKey();

	/**
	 * Start of the mirrored delete set.
	 */
	@KeyMeta(name="libraries.library.versions.section.third.party.delete")
	public static final TextKey	LIBRARY_VERSIONS_SECTION_THIRD_PARTY_DELETE = new TextKey();

	/**
	 * Mirrors the libraries section delete title.
	 */
	@KeyMeta(name="libraries.library.versions.section.third.party.delete.title")
	public static final TextKey	LIBRARY_VERSIONS_SECTION_THIRD_PARTY_DELETE_TITLE = new TextKey();

	/**
	 * Mirrors the libraries section delete confirm.
	 */
	@KeyMeta(name="libraries.library.versions.section.third.party.delete.confirm")
	public static final TextKey	LIBRARY_VERSIONS_SECTION_THIRD_PARTY_DELETE_CONFIRM = new TextKey();

	/**
	 * Mirrors the libraries section delete error title.
	 */
	@KeyMeta(name="libraries.library.versions.section.third.party.delete.error.title")
	public static final TextKey	LIBRARY_VERSIONS_SECTION_THIRD_PARTY_DELETE_ERROR_TITLE = new TextKey();

	/**
	 * Again no delete error message key, as in the libraries section.
	 */
	@KeyMeta(name="libraries.library.versions.section.third.party.delete.error.close")
	public static final TextKey	LIBRARY_VERSIONS_SECTION_THIRD_PARTY_DELETE_ERROR_CLOSE = new TextKey();

	/**
	 * Uninstall keys exist only for "standard"; there is no third-party uninstall entry.
	 */
	@KeyMeta(name="libraries.library.versions.section.standard.uninstall")
	public static final TextKey	LIBRARY_VERSIONS_SECTION_STANDARD_UNINSTALL = new TextKey();

	/**
	 * Title of the uninstall set.
	 */
	@KeyMeta(name="libraries.library.versions.section.standard.uninstall.title")
	public static final TextKey	LIBRARY_VERSIONS_SECTION_STANDARD_UNINSTALL_TITLE = new TextKey();

	/**
	 * Confirm text for uninstall.
	 */
	@KeyMeta(name="libraries.library.versions.section.standard.uninstall.confirm")
	public static final TextKey	LIBRARY_VERSIONS_SECTION_STANDARD_UNINSTALL_CONFIRM = new TextKey();

	/**
	 * Uninstall errors, like delete errors, have a title and a close key but no message.
	 */
	@KeyMeta(name="libraries.library.versions.section.standard.uninstall.error.title")
	public static final TextKey	LIBRARY_VERSIONS_SECTION_STANDARD_UNINSTALL_ERROR_TITLE = new TextKey();

	/**
	 * Last key of the library versions section.
	 */
	@KeyMeta(name="libraries.library.versions.section.standard.uninstall.error.close")
	public static final TextKey	LIBRARY_VERSIONS_SECTION_STANDARD_UNINSTALL_ERROR_CLOSE = new TextKey();

	//library version exposed software section

	@KeyMeta(name="libraries.library.version.exposed.software.section")
	public static final TextKey	LIBRARY_VERSION_EXPOSED_SOFTWARE_SECTION = new TextKey();

	//library version dependencies section

	@KeyMeta(name="libraries.library.version.dependencies.section")
	public static final TextKey	LIBRARY_VERSION_DEPENDENCIES_SECTION = new TextKey();

	/**
	 * The name string ends in "source.site" while the constant ends in SOURCE. Renaming the
	 * constant leaves the lookup unchanged; editing the string changes it.
	 */
	@KeyMeta(name="libraries.library.version.dependencies.section.source.site")
	public static final TextKey	LIBRARY_VERSION_DEPENDENCIES_SECTION_SOURCE = new TextKey();

	/**
	 * Constant and name string both end in "pack" here.
	 */
	@KeyMeta(name="libraries.library.version.dependencies.section.pack")
	public static final TextKey	LIBRARY_VERSION_DEPENDENCIES_SECTION_PACK = new TextKey();

	/**
	 * Name string uses "third.party" where the constant uses THIRD_PARTY.
	 */
	@KeyMeta(name="libraries.library.version.dependencies.section.third.party")
	public static final TextKey	LIBRARY_VERSION_DEPENDENCIES_SECTION_THIRD_PARTY = new TextKey();

	//library version browser section

	@KeyMeta(name="libraries.library.version.browser.section")
	public static final TextKey	LIBRARY_VERSION_BROWSER_SECTION = new TextKey();

	//third party library section

	@KeyMeta(name="third.party.library.change.subtitle")
	public static final TextKey	THIRD_PARTY_LIBRARY_CHANGE_SUBTITLE = new TextKey();

	/**
	 * Like the other two keys of this group, this name string lacks the "libraries." prefix that
	 * every other key in this interface carries, so a search on that prefix misses it.
	 */
	@KeyMeta(name="third.party.library.change.title")
	public static final TextKey	THIRD_PARTY_LIBRARY_CHANGE_TITLE = new TextKey();

	/**
	 * Image key completing the title, subtitle and image trio of this group.
	 */
	@KeyMeta(name="third.party.library.change.image")
	public static final ImageKey THIRD_PARTY_LIBRARY_CHANGE_IMAGE = new ImageKey();
}
