/*
 * Declares 258 image and text keys for the delivery package details page as interface constants.
 * Each is made by the same no-argument constructor, so only its field and its KeyMeta name tell it
 * apart. The constants stand in ascending order of field name, which is why keys of one feature
 * can lie far apart: ACTION_BUILD_IMAGE is at the top, while TESTING_ACTION_BUILD_IMAGE and
 * TITLE_BUILD_BUTTON are near the end. The explicit public static final modifiers change nothing,
 * as interface fields have them implicitly.
 */
package com.privavik.pulse.tools.delivery.admin.pages.deliverypackage;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.ImageKey;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

/**
 * Texts and images of the delivery package details page, its tabs and sections.
 */
public interface PackageDetailsKeys extends ConsumedKeySet {

	/**
	 * Each name is package.details. followed by the field name in lower case, with underscores
	 * turned into dots; here that gives package.details.action.build.image. Distinct upper-case
	 * field names therefore map to distinct names. A renamed field keeps to this pattern only if
	 * its name string is renamed the same way.
	 */
	@KeyMeta(name = "package.details.action.build.image")
	public static final ImageKey ACTION_BUILD_IMAGE = new ImageKey();

	@KeyMeta(name = "package.details.action.build.title")
	public static final TextKey ACTION_BUILD_TITLE = new TextKey();

	/**
	 * Twelve branding text keys: a group title, four field texts under branding.message
	 * (description, short title, title, version) and seven errors. Three errors are for the short
	 * title, three for the title counting the i18n one, and one for the version. Only
	 * SHORT_TITLE_ILLEGAL and SHORT_TITLE_NOT_UNIQUE lack the error.text ending, so a search by
	 * that ending misses them.
	 */
	@KeyMeta(name = "package.details.branding.group")
	public static final TextKey BRANDING_GROUP = new TextKey();

	@KeyMeta(name = "package.details.branding.i18n.title.error.text")
	public static final TextKey BRANDING_I18N_TITLE_ERROR_TEXT = new TextKey();

	@KeyMeta(name = "package.details.branding.message.description")
	public static final TextKey BRANDING_MESSAGE_DESCRIPTION = new TextKey();

	@KeyMeta(name = "package.details.branding.message.short.title")
	public static final TextKey BRANDING_MESSAGE_SHORT_TITLE = new TextKey();

	@KeyMeta(name = "package.details.branding.message.title")
	public static final TextKey BRANDING_MESSAGE_TITLE = new TextKey();

	@KeyMeta(name = "package.details.branding.message.version")
	public static final TextKey BRANDING_MESSAGE_VERSION = new TextKey();

	@KeyMeta(name = "package.details.branding.short.title.illegal")
	public static final TextKey BRANDING_SHORT_TITLE_ILLEGAL = new TextKey();

	@KeyMeta(name = "package.details.branding.short.title.missing.error.text")
	public static final TextKey BRANDING_SHORT_TITLE_MISSING_ERROR_TEXT = new TextKey();

	@KeyMeta(name = "package.details.branding.short.title.not.unique")
	public static final TextKey BRANDING_SHORT_TITLE_NOT_UNIQUE = new TextKey();

	@KeyMeta(name = "package.details.branding.title.illegal.error.text")
	public static final TextKey BRANDING_TITLE_ILLEGAL_ERROR_TEXT = new TextKey();

	@KeyMeta(name = "package.details.branding.title.missing.error.text")
	public static final TextKey BRANDING_TITLE_MISSING_ERROR_TEXT = new TextKey();

	@KeyMeta(name = "package.details.branding.version.missing.error.text")
	public static final TextKey BRANDING_VERSION_MISSING_ERROR_TEXT = new TextKey();

	/**
	 * Nine keys of the browse-extra-software group: five ImageKeys and four TextKeys, mixed
	 * together by sort order. ADDED_ICON comes before ADD_SOFTWARE_ACTION_TEXT because E sorts
	 * before the underscore.
	 */
	@KeyMeta(name = "package.details.browse.extra.software.added.icon")
	public static final ImageKey BROWSE_EXTRA_SOFTWARE_ADDED_ICON = new ImageKey();

	@KeyMeta(name = "package.details.browse.extra.software.add.software.action.text")
	public static final TextKey BROWSE_EXTRA_SOFTWARE_ADD_SOFTWARE_ACTION_TEXT = new TextKey();

	@KeyMeta(name = "package.details.browse.extra.software.category.icon")
	public static final ImageKey BROWSE_EXTRA_SOFTWARE_CATEGORY_ICON = new ImageKey();

	@KeyMeta(name = "package.details.browse.extra.software.filter.message")
	public static final TextKey BROWSE_EXTRA_SOFTWARE_FILTER_MESSAGE = new TextKey();

	@KeyMeta(name = "package.details.browse.extra.software.group")
	public static final TextKey BROWSE_EXTRA_SOFTWARE_GROUP = new TextKey();

	@KeyMeta(name = "package.details.browse.extra.software.import.site.icon")
	public static final ImageKey BROWSE_EXTRA_SOFTWARE_IMPORT_SITE_ICON = new ImageKey();

	@KeyMeta(name = "package.details.browse.extra.software.import.updatesite.action.text")
	public static final TextKey BROWSE_EXTRA_SOFTWARE_IMPORT_UPDATESITE_ACTION_TEXT = new TextKey();

	@KeyMeta(name = "package.details.browse.extra.software.optional.icon")
	public static final ImageKey BROWSE_EXTRA_SOFTWARE_OPTIONAL_ICON = new ImageKey();

	@KeyMeta(name = "package.details.browse.extra.software.software.icon")
	public static final ImageKey BROWSE_EXTRA_SOFTWARE_SOFTWARE_ICON = new ImageKey();

	/**
	 * Three texts whose names start with build. BUILD_AND_VERIFY_GROUP comes before
	 * BUILD_NOTES_GROUP, which comes before BUILD_VERIFY_INFO, by the letter after BUILD_.
	 */
	@KeyMeta(name = "package.details.build.and.verify.group")
	public static final TextKey BUILD_AND_VERIFY_GROUP = new TextKey();

	@KeyMeta(name = "package.details.build.notes.group")
	public static final TextKey BUILD_NOTES_GROUP = new TextKey();

	@KeyMeta(name = "package.details.build.verify.info")
	public static final TextKey BUILD_VERIFY_INFO = new TextKey();

	@KeyMeta(name = "package.details.capabilities.group")
	public static final TextKey CAPABILITIES_GROUP = new TextKey();

	/**
	 * Five component texts: select-all and deselect-all action texts, a group title, and two
	 * header texts whose names end in components and version.
	 */
	@KeyMeta(name = "package.details.components.deselect.all.action.text")
	public static final TextKey COMPONENTS_DESELECT_ALL_ACTION_TEXT = new TextKey();

	@KeyMeta(name = "package.details.components.group")
	public static final TextKey COMPONENTS_GROUP = new TextKey();

	@KeyMeta(name = "package.details.components.header.components")
	public static final TextKey COMPONENTS_HEADER_COMPONENTS = new TextKey();

	@KeyMeta(name = "package.details.components.header.version")
	public static final TextKey COMPONENTS_HEADER_VERSION = new TextKey();

	@KeyMeta(name = "package.details.components.select.all.action.text")
	public static final TextKey COMPONENTS_SELECT_ALL_ACTION_TEXT = new TextKey();

	/**
	 * The only key under delegation, and an ImageKey.
	 */
	@KeyMeta(name = "package.details.delegation.open.on.icon")
	public static final ImageKey DELEGATION_OPEN_ON_ICON = new ImageKey();

	/**
	 * Six texts of the eclipsestd standard package group: three column texts (available packages,
	 * usage details, usage metric), an available-versions text, a group title and an error text
	 * for selecting a package.
	 */
	@KeyMeta(name = "package.details.eclipsestd.standard.package.available.packages.column")
	public static final TextKey ECLIPSESTD_STANDARD_PACKAGE_AVAILABLE_PACKAGES_COLUMN = new TextKey();

	@KeyMeta(name = "package.details.eclipsestd.standard.package.available.versions.text")
	public static final TextKey ECLIPSESTD_STANDARD_PACKAGE_AVAILABLE_VERSIONS_TEXT = new TextKey();

	@KeyMeta(name = "package.details.eclipsestd.standard.package.group.title")
	public static final TextKey ECLIPSESTD_STANDARD_PACKAGE_GROUP_TITLE = new TextKey();

	@KeyMeta(name = "package.details.eclipsestd.standard.package.select.package.error")
	public static final TextKey ECLIPSESTD_STANDARD_PACKAGE_SELECT_PACKAGE_ERROR = new TextKey();

	@KeyMeta(name = "package.details.eclipsestd.standard.package.usage.details.column")
	public static final TextKey ECLIPSESTD_STANDARD_PACKAGE_USAGE_DETAILS_COLUMN = new TextKey();

	@KeyMeta(name = "package.details.eclipsestd.standard.package.usage.metric.column")
	public static final TextKey ECLIPSESTD_STANDARD_PACKAGE_USAGE_METRIC_COLUMN = new TextKey();

	/**
	 * Twenty-one history keys. Seven are ImageKeys: a revert icon, two snapshot icons and four tab
	 * icons. The other fourteen are texts for a restore button, groups, headers, committed-by and
	 * committed-on labels, detail texts and a date format.
	 */
	@KeyMeta(name = "package.details.history.button.restore.version")
	public static final TextKey HISTORY_BUTTON_RESTORE_VERSION = new TextKey();

	@KeyMeta(name = "package.details.history.comment.group")
	public static final TextKey HISTORY_COMMENT_GROUP = new TextKey();

	@KeyMeta(name = "package.details.history.committed.by")
	public static final TextKey HISTORY_COMMITTED_BY = new TextKey();

	@KeyMeta(name = "package.details.history.committed.on")
	public static final TextKey HISTORY_COMMITTED_ON = new TextKey();

	@KeyMeta(name = "package.details.history.details.differences.text")
	public static final TextKey HISTORY_DETAILS_DIFFERENCES_TEXT = new TextKey();

	@KeyMeta(name = "package.details.history.details.group")
	public static final TextKey HISTORY_DETAILS_GROUP = new TextKey();

	@KeyMeta(name = "package.details.history.details.select.above.text")
	public static final TextKey HISTORY_DETAILS_SELECT_ABOVE_TEXT = new TextKey();

	@KeyMeta(name = "package.details.history.entry.details.group.title")
	public static final TextKey HISTORY_ENTRY_DETAILS_GROUP_TITLE = new TextKey();

	@KeyMeta(name = "package.details.history.revert.icon")
	public static final ImageKey HISTORY_REVERT_ICON = new ImageKey();

	/**
	 * SNAPSHOTABLE sorts before SNAPSHOT_ because A comes before the underscore. The trailing 32
	 * is part of both the field and the key name, so the two must change together.
	 */
	@KeyMeta(name = "package.details.history.snapshotable.icon.32")
	public static final ImageKey HISTORY_SNAPSHOTABLE_ICON_32 = new ImageKey();

	@KeyMeta(name = "package.details.history.snapshot.icon.32")
	public static final ImageKey HISTORY_SNAPSHOT_ICON_32 = new ImageKey();

	@KeyMeta(name = "package.details.history.summary.header")
	public static final TextKey HISTORY_SUMMARY_HEADER = new TextKey();

	/**
	 * Four tab icons under history.tab; they are ImageKeys with no matching text keys here, and
	 * the TAB_ text keys further down are a different set.
	 */
	@KeyMeta(name = "package.details.history.tab.full.history.icon")
	public static final ImageKey HISTORY_TAB_FULL_HISTORY_ICON = new ImageKey();

	@KeyMeta(name = "package.details.history.tab.live.icon")
	public static final ImageKey HISTORY_TAB_LIVE_ICON = new ImageKey();

	@KeyMeta(name = "package.details.history.tab.promotions.icon")
	public static final ImageKey HISTORY_TAB_PROMOTIONS_ICON = new ImageKey();

	@KeyMeta(name = "package.details.history.tab.snapshots.icon")
	public static final ImageKey HISTORY_TAB_SNAPSHOTS_ICON = new ImageKey();

	@KeyMeta(name = "package.details.history.user.header")
	public static final TextKey HISTORY_USER_HEADER = new TextKey();

	@KeyMeta(name = "package.details.history.version.group")
	public static final TextKey HISTORY_VERSION_GROUP = new TextKey();

	@KeyMeta(name = "package.details.history.version.header")
	public static final TextKey HISTORY_VERSION_HEADER = new TextKey();

	/**
	 * A date format kept as a TextKey, like LOCAL_HISTORY_WHEN_DATE_FORMAT, so it is read like any
	 * other text rather than fixed in code.
	 */
	@KeyMeta(name = "package.details.history.version.when.date.format")
	public static final TextKey HISTORY_VERSION_WHEN_DATE_FORMAT = new TextKey();

	@KeyMeta(name = "package.details.history.when.header")
	public static final TextKey HISTORY_WHEN_HEADER = new TextKey();

	/**
	 * Fourteen imagery texts. Opening a file, saving a file and an unsupported file each have an
	 * error key and a title key, while CANT_OPEN_FILE_WEB_ERROR has no title key of its own here.
	 * The remove-image action has an action text plus a confirm title and message.
	 */
	@KeyMeta(name = "package.details.imagery.browse.action")
	public static final TextKey IMAGERY_BROWSE_ACTION = new TextKey();

	@KeyMeta(name = "package.details.imagery.cant.open.file.error")
	public static final TextKey IMAGERY_CANT_OPEN_FILE_ERROR = new TextKey();

	@KeyMeta(name = "package.details.imagery.cant.open.file.title")
	public static final TextKey IMAGERY_CANT_OPEN_FILE_TITLE = new TextKey();

	@KeyMeta(name = "package.details.imagery.cant.open.file.web.error")
	public static final TextKey IMAGERY_CANT_OPEN_FILE_WEB_ERROR = new TextKey();

	@KeyMeta(name = "package.details.imagery.cant.save.file.error")
	public static final TextKey IMAGERY_CANT_SAVE_FILE_ERROR = new TextKey();

	@KeyMeta(name = "package.details.imagery.cant.save.file.title")
	public static final TextKey IMAGERY_CANT_SAVE_FILE_TITLE = new TextKey();

	@KeyMeta(name = "package.details.imagery.filter.name")
	public static final TextKey IMAGERY_FILTER_NAME = new TextKey();

	@KeyMeta(name = "package.details.imagery.group.title")
	public static final TextKey IMAGERY_GROUP_TITLE = new TextKey();

	@KeyMeta(name = "package.details.imagery.info")
	public static final TextKey IMAGERY_INFO = new TextKey();

	@KeyMeta(name = "package.details.imagery.not.supported.file.error")
	public static final TextKey IMAGERY_NOT_SUPPORTED_FILE_ERROR = new TextKey();

	@KeyMeta(name = "package.details.imagery.not.supported.file.title")
	public static final TextKey IMAGERY_NOT_SUPPORTED_FILE_TITLE = new TextKey();

	@KeyMeta(name = "package.details.imagery.remove.image.action.text")
	public static final TextKey IMAGERY_REMOVE_IMAGE_ACTION_TEXT = new TextKey();

	@KeyMeta(name = "package.details.imagery.remove.image.confirm.message")
	public static final TextKey IMAGERY_REMOVE_IMAGE_CONFIRM_MESSAGE = new TextKey();

	@KeyMeta(name = "package.details.imagery.remove.image.confirm.title")
	public static final TextKey IMAGERY_REMOVE_IMAGE_CONFIRM_TITLE = new TextKey();

	/**
	 * Five texts of another standard package group: available edition, product and version texts,
	 * then a group message and title. Unlike the eclipsestd group it has no column or error key
	 * here.
	 */
	@KeyMeta(name = "package.details.jetbrains.standard.package.available.edition.text")
	public static final TextKey JETBRAINS_STANDARD_PACKAGE_AVAILABLE_EDITION_TEXT = new TextKey();

	@KeyMeta(name = "package.details.jetbrains.standard.package.available.product.text")
	public static final TextKey JETBRAINS_STANDARD_PACKAGE_AVAILABLE_PRODUCT_TEXT = new TextKey();

	@KeyMeta(name = "package.details.jetbrains.standard.package.available.version.text")
	public static final TextKey JETBRAINS_STANDARD_PACKAGE_AVAILABLE_VERSION_TEXT = new TextKey();

	@KeyMeta(name = "package.details.jetbrains.standard.package.group.message")
	public static final TextKey JETBRAINS_STANDARD_PACKAGE_GROUP_MESSAGE = new TextKey();

	@KeyMeta(name = "package.details.jetbrains.standard.package.group.title")
	public static final TextKey JETBRAINS_STANDARD_PACKAGE_GROUP_TITLE = new TextKey();

	/**
	 * Four local history texts: activity and when headers, a group title and a date format.
	 */
	@KeyMeta(name = "package.details.local.history.activity.header")
	public static final TextKey LOCAL_HISTORY_ACTIVITY_HEADER = new TextKey();

	@KeyMeta(name = "package.details.local.history.group.title")
	public static final TextKey LOCAL_HISTORY_GROUP_TITLE = new TextKey();

	@KeyMeta(name = "package.details.local.history.when.date.format")
	public static final TextKey LOCAL_HISTORY_WHEN_DATE_FORMAT = new TextKey();

	@KeyMeta(name = "package.details.local.history.when.header")
	public static final TextKey LOCAL_HISTORY_WHEN_HEADER = new TextKey();

	/**
	 * The marketplace toggle has one ImageKey and two texts, an image, subtitle and title triple.
	 * The on-demand drag-to-install toggle below repeats this with an icon key.
	 */
	@KeyMeta(name = "package.details.marketplace.enable.toggle.image")
	public static final ImageKey MARKETPLACE_ENABLE_TOGGLE_IMAGE = new ImageKey();

	@KeyMeta(name = "package.details.marketplace.enable.toggle.subtitle")
	public static final TextKey MARKETPLACE_ENABLE_TOGGLE_SUBTITLE = new TextKey();

	@KeyMeta(name = "package.details.marketplace.enable.toggle.title")
	public static final TextKey MARKETPLACE_ENABLE_TOGGLE_TITLE = new TextKey();

	/**
	 * NOTIFICATIONS_ fields come before NOTIFICATION_ fields because S sorts before the
	 * underscore. Their dotted names would sort the other way, since notification. sorts before
	 * notifications; the order follows the fields, not the names.
	 */
	@KeyMeta(name = "package.details.notifications.add.message")
	public static final TextKey NOTIFICATIONS_ADD_MESSAGE = new TextKey();

	@KeyMeta(name = "package.details.notifications.details.group.title")
	public static final TextKey NOTIFICATIONS_DETAILS_GROUP_TITLE = new TextKey();

	/**
	 * Seven notification labels. Info, warning and severe stand beside the severity label, and
	 * SEVERE comes before SEVERITY because E sorts before I.
	 */
	@KeyMeta(name = "package.details.notification.info.label")
	public static final TextKey NOTIFICATION_INFO_LABEL = new TextKey();

	@KeyMeta(name = "package.details.notification.link.label")
	public static final TextKey NOTIFICATION_LINK_LABEL = new TextKey();

	@KeyMeta(name = "package.details.notification.message.label")
	public static final TextKey NOTIFICATION_MESSAGE_LABEL = new TextKey();

	@KeyMeta(name = "package.details.notification.severe.label")
	public static final TextKey NOTIFICATION_SEVERE_LABEL = new TextKey();

	@KeyMeta(name = "package.details.notification.severity.label")
	public static final TextKey NOTIFICATION_SEVERITY_LABEL = new TextKey();

	@KeyMeta(name = "package.details.notification.title.label")
	public static final TextKey NOTIFICATION_TITLE_LABEL = new TextKey();

	@KeyMeta(name = "package.details.notification.warning.label")
	public static final TextKey NOTIFICATION_WARNING_LABEL = new TextKey();

	/**
	 * Seven on-demand package keys, of which only the drag-to-install icon is an ImageKey. After
	 * the two toggle texts come two error texts (multiple drag-to-install, no selected eclipse
	 * versions) and two group titles.
	 */
	@KeyMeta(name = "package.details.on.demand.package.drag.to.install.icon.54")
	public static final ImageKey ON_DEMAND_PACKAGE_DRAG_TO_INSTALL_ICON_54 = new ImageKey();

	@KeyMeta(name = "package.details.on.demand.package.drag.to.install.toggle.subtitle")
	public static final TextKey ON_DEMAND_PACKAGE_DRAG_TO_INSTALL_TOGGLE_SUBTITLE = new TextKey();

	@KeyMeta(name = "package.details.on.demand.package.drag.to.install.toggle.title")
	public static final TextKey ON_DEMAND_PACKAGE_DRAG_TO_INSTALL_TOGGLE_TITLE = new TextKey();

	@KeyMeta(name = "package.details.on.demand.package.error.multiple.drag.to.install")
	public static final TextKey ON_DEMAND_PACKAGE_ERROR_MULTIPLE_DRAG_TO_INSTALL = new TextKey();

	@KeyMeta(name = "package.details.on.demand.package.error.no.selected.eclipse.versions")
	public static final TextKey ON_DEMAND_PACKAGE_ERROR_NO_SELECTED_ECLIPSE_VERSIONS = new TextKey();

	@KeyMeta(name = "package.details.on.demand.package.target.eclipses.group.title")
	public static final TextKey ON_DEMAND_PACKAGE_TARGET_ECLIPSES_GROUP_TITLE = new TextKey();

	@KeyMeta(name = "package.details.on.demand.package.usage.group.title")
	public static final TextKey ON_DEMAND_PACKAGE_USAGE_GROUP_TITLE = new TextKey();

	/**
	 * Three ImageKeys for the package filter: hide, reset and show. The digits that close their
	 * names belong to the names.
	 */
	@KeyMeta(name = "package.details.package.filter.hide.image16")
	public static final ImageKey PACKAGE_FILTER_HIDE_IMAGE16 = new ImageKey();

	@KeyMeta(name = "package.details.package.filter.reset.image36")
	public static final ImageKey PACKAGE_FILTER_RESET_IMAGE36 = new ImageKey();

	@KeyMeta(name = "package.details.package.filter.show.image16")
	public static final ImageKey PACKAGE_FILTER_SHOW_IMAGE16 = new ImageKey();

	/**
	 * Thirteen policy keys. The access, environmental and security policies each have a goto
	 * label, an ImageKey icon, a message and a title. POLICIES_GROUP is sorted between the
	 * environmental and security keys.
	 */
	@KeyMeta(name = "package.details.policies.access.policy.goto.label")
	public static final TextKey POLICIES_ACCESS_POLICY_GOTO_LABEL = new TextKey();

	@KeyMeta(name = "package.details.policies.access.policy.icon")
	public static final ImageKey POLICIES_ACCESS_POLICY_ICON = new ImageKey();

	@KeyMeta(name = "package.details.policies.access.policy.message")
	public static final TextKey POLICIES_ACCESS_POLICY_MESSAGE = new TextKey();

	@KeyMeta(name = "package.details.policies.access.policy.title")
	public static final TextKey POLICIES_ACCESS_POLICY_TITLE = new TextKey();

	@KeyMeta(name = "package.details.policies.environmental.policy.goto.label")
	public static final TextKey POLICIES_ENVIRONMENTAL_POLICY_GOTO_LABEL = new TextKey();

	@KeyMeta(name = "package.details.policies.environmental.policy.icon")
	public static final ImageKey POLICIES_ENVIRONMENTAL_POLICY_ICON = new ImageKey();

	@KeyMeta(name = "package.details.policies.environmental.policy.message")
	public static final TextKey POLICIES_ENVIRONMENTAL_POLICY_MESSAGE = new TextKey();

	@KeyMeta(name = "package.details.policies.environmental.policy.title")
	public static final TextKey POLICIES_ENVIRONMENTAL_POLICY_TITLE = new TextKey();

	@KeyMeta(name = "package.details.policies.group")
	public static final TextKey POLICIES_GROUP = new TextKey();

	@KeyMeta(name = "package.details.policies.security.policy.goto.label")
	public static final TextKey POLICIES_SECURITY_POLICY_GOTO_LABEL = new TextKey();

	@KeyMeta(name = "package.details.policies.security.policy.icon")
	public static final ImageKey POLICIES_SECURITY_POLICY_ICON = new ImageKey();

	@KeyMeta(name = "package.details.policies.security.policy.message")
	public static final TextKey POLICIES_SECURITY_POLICY_MESSAGE = new TextKey();

	@KeyMeta(name = "package.details.policies.security.policy.title")
	public static final TextKey POLICIES_SECURITY_POLICY_TITLE = new TextKey();

	/**
	 * Seven primary texts: unrestricted and versions buttons, a group title, a version header, a
	 * select-version-constraint message, and a clarification for each of the two buttons.
	 */
	@KeyMeta(name = "package.details.primary.button.unrestricted")
	public static final TextKey PRIMARY_BUTTON_UNRESTRICTED = new TextKey();

	@KeyMeta(name = "package.details.primary.button.versions")
	public static final TextKey PRIMARY_BUTTON_VERSIONS = new TextKey();

	@KeyMeta(name = "package.details.primary.group")
	public static final TextKey PRIMARY_GROUP = new TextKey();

	@KeyMeta(name = "package.details.primary.header.version")
	public static final TextKey PRIMARY_HEADER_VERSION = new TextKey();

	@KeyMeta(name = "package.details.primary.message.select.version.constraint")
	public static final TextKey PRIMARY_MESSAGE_SELECT_VERSION_CONSTRAINT = new TextKey();

	@KeyMeta(name = "package.details.primary.message.unrestricted.clarification")
	public static final TextKey PRIMARY_MESSAGE_UNRESTRICTED_CLARIFICATION = new TextKey();

	@KeyMeta(name = "package.details.primary.message.versions.clarification")
	public static final TextKey PRIMARY_MESSAGE_VERSIONS_CLARIFICATION = new TextKey();

	/**
	 * Fifteen promote availability keys, two of them ImageKeys. OBSOLETE_INSTALLER is one of them
	 * although its name has no icon or image in it, so the declared type, not the name, tells
	 * which kind a key is.
	 */
	@KeyMeta(name = "package.details.promote.availability.group.obsolete.title")
	public static final TextKey PROMOTE_AVAILABILITY_GROUP_OBSOLETE_TITLE = new TextKey();

	@KeyMeta(name = "package.details.promote.availability.group.title")
	public static final TextKey PROMOTE_AVAILABILITY_GROUP_TITLE = new TextKey();

	@KeyMeta(name = "package.details.promote.availability.installers.building")
	public static final TextKey PROMOTE_AVAILABILITY_INSTALLERS_BUILDING = new TextKey();

	@KeyMeta(name = "package.details.promote.availability.obsolete.installer")
	public static final ImageKey PROMOTE_AVAILABILITY_OBSOLETE_INSTALLER = new ImageKey();

	@KeyMeta(name = "package.details.promote.availability.offline.title")
	public static final TextKey PROMOTE_AVAILABILITY_OFFLINE_TITLE = new TextKey();

	@KeyMeta(name = "package.details.promote.availability.online.title")
	public static final TextKey PROMOTE_AVAILABILITY_ONLINE_TITLE = new TextKey();

	/**
	 * Three size texts, a format, a text and a text.gb, sit side by side only because of the sort
	 * order.
	 */
	@KeyMeta(name = "package.details.promote.availability.size.format")
	public static final TextKey PROMOTE_AVAILABILITY_SIZE_FORMAT = new TextKey();

	@KeyMeta(name = "package.details.promote.availability.size.text")
	public static final TextKey PROMOTE_AVAILABILITY_SIZE_TEXT = new TextKey();

	@KeyMeta(name = "package.details.promote.availability.size.text.gb")
	public static final TextKey PROMOTE_AVAILABILITY_SIZE_TEXT_GB = new TextKey();

	/**
	 * Four clipboard keys: an ImageKey whose name ends in image16, an info title and message, and
	 * a text.
	 */
	@KeyMeta(name = "package.details.promote.availability.to.clipboard.image16")
	public static final ImageKey PROMOTE_AVAILABILITY_TO_CLIPBOARD_IMAGE16 = new ImageKey();

	@KeyMeta(name = "package.details.promote.availability.to.clipboard.info.message")
	public static final TextKey PROMOTE_AVAILABILITY_TO_CLIPBOARD_INFO_MESSAGE = new TextKey();

	@KeyMeta(name = "package.details.promote.availability.to.clipboard.info.title")
	public static final TextKey PROMOTE_AVAILABILITY_TO_CLIPBOARD_INFO_TITLE = new TextKey();

	@KeyMeta(name = "package.details.promote.availability.to.clipboard.text")
	public static final TextKey PROMOTE_AVAILABILITY_TO_CLIPBOARD_TEXT = new TextKey();

	@KeyMeta(name = "package.details.promote.availability.unknown.os")
	public static final TextKey PROMOTE_AVAILABILITY_UNKNOWN_OS = new TextKey();

	@KeyMeta(name = "package.details.promote.availability.unknown.title")
	public static final TextKey PROMOTE_AVAILABILITY_UNKNOWN_TITLE = new TextKey();

	/**
	 * Four promote details titles (changes, error, first promotion, no changes), followed by three
	 * promote messages for never promoted, no artifacts and no promote.
	 */
	@KeyMeta(name = "package.details.promote.details.changes.title")
	public static final TextKey PROMOTE_DETAILS_CHANGES_TITLE = new TextKey();

	@KeyMeta(name = "package.details.promote.details.error.title")
	public static final TextKey PROMOTE_DETAILS_ERROR_TITLE = new TextKey();

	@KeyMeta(name = "package.details.promote.details.first.promotion.title")
	public static final TextKey PROMOTE_DETAILS_FIRST_PROMOTION_TITLE = new TextKey();

	@KeyMeta(name = "package.details.promote.details.no.changes.title")
	public static final TextKey PROMOTE_DETAILS_NO_CHANGES_TITLE = new TextKey();

	@KeyMeta(name = "package.details.promote.never.promoted.message")
	public static final TextKey PROMOTE_NEVER_PROMOTED_MESSAGE = new TextKey();

	@KeyMeta(name = "package.details.promote.no.artifacts.message")
	public static final TextKey PROMOTE_NO_ARTIFACTS_MESSAGE = new TextKey();

	@KeyMeta(name = "package.details.promote.no.promote.message")
	public static final TextKey PROMOTE_NO_PROMOTE_MESSAGE = new TextKey();

	/**
	 * Nine promote status texts: description and value headers, a group title, and on and version
	 * pairs for fail, inproduct and installers. INPRODUCT comes before INSTALLERS because P sorts
	 * before S.
	 */
	@KeyMeta(name = "package.details.promote.status.description.header")
	public static final TextKey PROMOTE_STATUS_DESCRIPTION_HEADER = new TextKey();

	@KeyMeta(name = "package.details.promote.status.fail.on.text")
	public static final TextKey PROMOTE_STATUS_FAIL_ON_TEXT = new TextKey();

	@KeyMeta(name = "package.details.promote.status.fail.version.text")
	public static final TextKey PROMOTE_STATUS_FAIL_VERSION_TEXT = new TextKey();

	@KeyMeta(name = "package.details.promote.status.group.title")
	public static final TextKey PROMOTE_STATUS_GROUP_TITLE = new TextKey();

	@KeyMeta(name = "package.details.promote.status.inproduct.on.text")
	public static final TextKey PROMOTE_STATUS_INPRODUCT_ON_TEXT = new TextKey();

	@KeyMeta(name = "package.details.promote.status.inproduct.version.text")
	public static final TextKey PROMOTE_STATUS_INPRODUCT_VERSION_TEXT = new TextKey();

	@KeyMeta(name = "package.details.promote.status.installers.built.on.text")
	public static final TextKey PROMOTE_STATUS_INSTALLERS_BUILT_ON_TEXT = new TextKey();

	@KeyMeta(name = "package.details.promote.status.installers.version.text")
	public static final TextKey PROMOTE_STATUS_INSTALLERS_VERSION_TEXT = new TextKey();

	@KeyMeta(name = "package.details.promote.status.value.header")
	public static final TextKey PROMOTE_STATUS_VALUE_HEADER = new TextKey();

	/**
	 * Five rcp mode ImageKeys. Package and product each have a selected variant; lineup has none.
	 */
	@KeyMeta(name = "package.details.rcp.mode.lineup")
	public static final ImageKey RCP_MODE_LINEUP = new ImageKey();

	@KeyMeta(name = "package.details.rcp.mode.package")
	public static final ImageKey RCP_MODE_PACKAGE = new ImageKey();

	@KeyMeta(name = "package.details.rcp.mode.package.selected")
	public static final ImageKey RCP_MODE_PACKAGE_SELECTED = new ImageKey();

	@KeyMeta(name = "package.details.rcp.mode.product")
	public static final ImageKey RCP_MODE_PRODUCT = new ImageKey();

	@KeyMeta(name = "package.details.rcp.mode.product.selected")
	public static final ImageKey RCP_MODE_PRODUCT_SELECTED = new ImageKey();

	/**
	 * Five revert texts: an error message and title, a progress message, and a success message and
	 * title.
	 */
	@KeyMeta(name = "package.details.revert.error.message")
	public static final TextKey REVERT_ERROR_MESSAGE = new TextKey();

	@KeyMeta(name = "package.details.revert.error.title")
	public static final TextKey REVERT_ERROR_TITLE = new TextKey();

	@KeyMeta(name = "package.details.revert.progress.message")
	public static final TextKey REVERT_PROGRESS_MESSAGE = new TextKey();

	@KeyMeta(name = "package.details.revert.sucess.message")
	public static final TextKey REVERT_SUCESS_MESSAGE = new TextKey();

	@KeyMeta(name = "package.details.revert.sucess.title")
	public static final TextKey REVERT_SUCESS_TITLE = new TextKey();

	/**
	 * Eight ImageKeys under secondary.inherited, one each for authentication, branding, groups,
	 * marketplace, notifications, policies, software and tasks.
	 */
	@KeyMeta(name = "package.details.secondary.inherited.authentication")
	public static final ImageKey SECONDARY_INHERITED_AUTHENTICATION = new ImageKey();

	@KeyMeta(name = "package.details.secondary.inherited.branding")
	public static final ImageKey SECONDARY_INHERITED_BRANDING = new ImageKey();

	@KeyMeta(name = "package.details.secondary.inherited.groups")
	public static final ImageKey SECONDARY_INHERITED_GROUPS = new ImageKey();

	@KeyMeta(name = "package.details.secondary.inherited.marketplace")
	public static final ImageKey SECONDARY_INHERITED_MARKETPLACE = new ImageKey();

	@KeyMeta(name = "package.details.secondary.inherited.notifications")
	public static final ImageKey SECONDARY_INHERITED_NOTIFICATIONS = new ImageKey();

	@KeyMeta(name = "package.details.secondary.inherited.policies")
	public static final ImageKey SECONDARY_INHERITED_POLICIES = new ImageKey();

	@KeyMeta(name = "package.details.secondary.inherited.software")
	public static final ImageKey SECONDARY_INHERITED_SOFTWARE = new ImageKey();

	@KeyMeta(name = "package.details.secondary.inherited.tasks")
	public static final ImageKey SECONDARY_INHERITED_TASKS = new ImageKey();

	/**
	 * Selected extra software keys: a group title, remove texts for one item and for several, and
	 * version ImageKeys for the enabled and disabled states.
	 */
	@KeyMeta(name = "package.details.selected.extra.software.group")
	public static final TextKey SELECTED_EXTRA_SOFTWARE_GROUP = new TextKey();

	@KeyMeta(name = "package.details.selected.extra.software.remove.action.text")
	public static final TextKey SELECTED_EXTRA_SOFTWARE_REMOVE_ACTION_TEXT = new TextKey();

	@KeyMeta(name = "package.details.selected.extra.software.remove.multiple.action.text")
	public static final TextKey SELECTED_EXTRA_SOFTWARE_REMOVE_MULTIPLE_ACTION_TEXT = new TextKey();

	@KeyMeta(name = "package.details.selected.extra.software.version.image.disabled")
	public static final ImageKey SELECTED_EXTRA_SOFTWARE_VERSION_IMAGE_DISABLED = new ImageKey();

	@KeyMeta(name = "package.details.selected.extra.software.version.image.enabled")
	public static final ImageKey SELECTED_EXTRA_SOFTWARE_VERSION_IMAGE_ENABLED = new ImageKey();

	@KeyMeta(name = "package.details.status.group")
	public static final TextKey STATUS_GROUP = new TextKey();

	/**
	 * Seven tab texts: configuration, notifications, overview, product, software, testing and
	 * timeline. STATUS_GROUP just above is the only status key.
	 */
	@KeyMeta(name = "package.details.tab.configuration")
	public static final TextKey TAB_CONFIGURATION = new TextKey();

	@KeyMeta(name = "package.details.tab.notifications")
	public static final TextKey TAB_NOTIFICATIONS = new TextKey();

	@KeyMeta(name = "package.details.tab.overview")
	public static final TextKey TAB_OVERVIEW = new TextKey();

	@KeyMeta(name = "package.details.tab.product")
	public static final TextKey TAB_PRODUCT = new TextKey();

	@KeyMeta(name = "package.details.tab.software")
	public static final TextKey TAB_SOFTWARE = new TextKey();

	@KeyMeta(name = "package.details.tab.testing")
	public static final TextKey TAB_TESTING = new TextKey();

	@KeyMeta(name = "package.details.tab.timeline")
	public static final TextKey TAB_TIMELINE = new TextKey();

	/**
	 * The testing actions build, commit, install and verify each have four keys: an ImageKey, its
	 * checked and small ImageKey variants, and a text label, 16 keys in all. After them come a
	 * small model-changed ImageKey and an os-not-available error text.
	 */
	@KeyMeta(name = "package.details.testing.action.build.image")
	public static final ImageKey TESTING_ACTION_BUILD_IMAGE = new ImageKey();

	@KeyMeta(name = "package.details.testing.action.build.image.checked")
	public static final ImageKey TESTING_ACTION_BUILD_IMAGE_CHECKED = new ImageKey();

	@KeyMeta(name = "package.details.testing.action.build.image.small")
	public static final ImageKey TESTING_ACTION_BUILD_IMAGE_SMALL = new ImageKey();

	@KeyMeta(name = "package.details.testing.action.build.label")
	public static final TextKey TESTING_ACTION_BUILD_LABEL = new TextKey();

	@KeyMeta(name = "package.details.testing.action.commit.image")
	public static final ImageKey TESTING_ACTION_COMMIT_IMAGE = new ImageKey();

	@KeyMeta(name = "package.details.testing.action.commit.image.checked")
	public static final ImageKey TESTING_ACTION_COMMIT_IMAGE_CHECKED = new ImageKey();

	@KeyMeta(name = "package.details.testing.action.commit.image.small")
	public static final ImageKey TESTING_ACTION_COMMIT_IMAGE_SMALL = new ImageKey();

	@KeyMeta(name = "package.details.testing.action.commit.label")
	public static final TextKey TESTING_ACTION_COMMIT_LABEL = new TextKey();

	@KeyMeta(name = "package.details.testing.action.install.image")
	public static final ImageKey TESTING_ACTION_INSTALL_IMAGE = new ImageKey();

	@KeyMeta(name = "package.details.testing.action.install.image.checked")
	public static final ImageKey TESTING_ACTION_INSTALL_IMAGE_CHECKED = new ImageKey();

	@KeyMeta(name = "package.details.testing.action.install.image.small")
	public static final ImageKey TESTING_ACTION_INSTALL_IMAGE_SMALL = new ImageKey();

	@KeyMeta(name = "package.details.testing.action.install.label")
	public static final TextKey TESTING_ACTION_INSTALL_LABEL = new TextKey();

	@KeyMeta(name = "package.details.testing.action.verify.image")
	public static final ImageKey TESTING_ACTION_VERIFY_IMAGE = new ImageKey();

	@KeyMeta(name = "package.details.testing.action.verify.image.checked")
	public static final ImageKey TESTING_ACTION_VERIFY_IMAGE_CHECKED = new ImageKey();

	@KeyMeta(name = "package.details.testing.action.verify.image.small")
	public static final ImageKey TESTING_ACTION_VERIFY_IMAGE_SMALL = new ImageKey();

	@KeyMeta(name = "package.details.testing.action.verify.label")
	public static final TextKey TESTING_ACTION_VERIFY_LABEL = new TextKey();

	@KeyMeta(name = "package.details.testing.model.changed.image.small")
	public static final ImageKey TESTING_MODEL_CHANGED_IMAGE_SMALL = new ImageKey();

	@KeyMeta(name = "package.details.testing.os.not.available.error")
	public static final TextKey TESTING_OS_NOT_AVAILABLE_ERROR = new TextKey();

	/**
	 * Two timeline availability ImageKeys; SHOW_ON_PORTAL comes before SMS because H sorts before
	 * M.
	 */
	@KeyMeta(name = "package.details.timeline.availability.show.on.portal.image")
	public static final ImageKey TIMELINE_AVAILABILITY_SHOW_ON_PORTAL_IMAGE = new ImageKey();

	@KeyMeta(name = "package.details.timeline.availability.sms.image")
	public static final ImageKey TIMELINE_AVAILABILITY_SMS_IMAGE = new ImageKey();

	@KeyMeta(name = "package.details.title.based.on.message")
	public static final TextKey TITLE_BASED_ON_MESSAGE = new TextKey();

	@KeyMeta(name = "package.details.title.building.installers")
	public static final TextKey TITLE_BUILDING_INSTALLERS = new TextKey();

	@KeyMeta(name = "package.details.title.build.button")
	public static final TextKey TITLE_BUILD_BUTTON = new TextKey();

	@KeyMeta(name = "package.details.title.build.in.queue.label")
	public static final TextKey TITLE_BUILD_IN_QUEUE_LABEL = new TextKey();

	@KeyMeta(name = "package.details.title.can.build.installers.label")
	public static final TextKey TITLE_CAN_BUILD_INSTALLERS_LABEL = new TextKey();

	@KeyMeta(name = "package.details.title.details.button")
	public static final TextKey TITLE_DETAILS_BUTTON = new TextKey();

	@KeyMeta(name = "package.details.title.has.outgoing.changes")
	public static final TextKey TITLE_HAS_OUTGOING_CHANGES = new TextKey();

	@KeyMeta(name = "package.details.title.has.promotable.changes")
	public static final TextKey TITLE_HAS_PROMOTABLE_CHANGES = new TextKey();

	@KeyMeta(name = "package.details.title.loading.message")
	public static final TextKey TITLE_LOADING_MESSAGE = new TextKey();

	@KeyMeta(name = "package.details.title.no.outgoing.changes")
	public static final TextKey TITLE_NO_OUTGOING_CHANGES = new TextKey();

	/**
	 * Two header texts for usage metrics, one for the metric and one for the value.
	 */
	@KeyMeta(name = "package.details.usage.metrics.metric.header")
	public static final TextKey USAGE_METRICS_METRIC_HEADER = new TextKey();

	@KeyMeta(name = "package.details.usage.metrics.value.header")
	public static final TextKey USAGE_METRICS_VALUE_HEADER = new TextKey();

	/**
	 * Thirty-nine workspace keys. There are six tool tips (add, down, export, remove, replace,
	 * up), and only down, export, replace and up have an icon key here. The rest are six errors,
	 * six message and title pairs, eight task texts, a group title, and two more icons for class
	 * and unknown.
	 */
	@KeyMeta(name = "package.details.workspace.add.action.tool.tip")
	public static final TextKey WORKSPACE_ADD_ACTION_TOOL_TIP = new TextKey();

	/**
	 * The six message and title pairs share a stem and differ only in the last word:
	 * ALREADY_EXIST, CANT_SAVE, CONFIRM_REMOVE, FILE_NOT_SUPPORTED, FILE_UNRECOGNIZED and
	 * REPLACE_DIALOG.
	 */
	@KeyMeta(name = "package.details.workspace.already.exist.message")
	public static final TextKey WORKSPACE_ALREADY_EXIST_MESSAGE = new TextKey();

	@KeyMeta(name = "package.details.workspace.already.exist.title")
	public static final TextKey WORKSPACE_ALREADY_EXIST_TITLE = new TextKey();

	@KeyMeta(name = "package.details.workspace.cant.save.message")
	public static final TextKey WORKSPACE_CANT_SAVE_MESSAGE = new TextKey();

	@KeyMeta(name = "package.details.workspace.cant.save.title")
	public static final TextKey WORKSPACE_CANT_SAVE_TITLE = new TextKey();

	@KeyMeta(name = "package.details.workspace.class.icon")
	public static final ImageKey WORKSPACE_CLASS_ICON = new ImageKey();

	@KeyMeta(name = "package.details.workspace.confirm.remove.message")
	public static final TextKey WORKSPACE_CONFIRM_REMOVE_MESSAGE = new TextKey();

	@KeyMeta(name = "package.details.workspace.confirm.remove.title")
	public static final TextKey WORKSPACE_CONFIRM_REMOVE_TITLE = new TextKey();

	@KeyMeta(name = "package.details.workspace.down.action.icon")
	public static final ImageKey WORKSPACE_DOWN_ACTION_ICON = new ImageKey();

	@KeyMeta(name = "package.details.workspace.down.action.tool.tip")
	public static final TextKey WORKSPACE_DOWN_ACTION_TOOL_TIP = new TextKey();

	/**
	 * Six error texts under workspace.error: calculating checksum, dont exist, invalid file name,
	 * is directory, no file extension and saving message.
	 */
	@KeyMeta(name = "package.details.workspace.error.calculating.checksum")
	public static final TextKey WORKSPACE_ERROR_CALCULATING_CHECKSUM = new TextKey();

	@KeyMeta(name = "package.details.workspace.error.dont.exist")
	public static final TextKey WORKSPACE_ERROR_DONT_EXIST = new TextKey();

	@KeyMeta(name = "package.details.workspace.error.invalid.file.name")
	public static final TextKey WORKSPACE_ERROR_INVALID_FILE_NAME = new TextKey();

	@KeyMeta(name = "package.details.workspace.error.is.directory")
	public static final TextKey WORKSPACE_ERROR_IS_DIRECTORY = new TextKey();

	@KeyMeta(name = "package.details.workspace.error.no.file.extension")
	public static final TextKey WORKSPACE_ERROR_NO_FILE_EXTENSION = new TextKey();

	@KeyMeta(name = "package.details.workspace.error.saving.message")
	public static final TextKey WORKSPACE_ERROR_SAVING_MESSAGE = new TextKey();

	@KeyMeta(name = "package.details.workspace.export.action.icon")
	public static final ImageKey WORKSPACE_EXPORT_ACTION_ICON = new ImageKey();

	@KeyMeta(name = "package.details.workspace.export.action.tool.tip")
	public static final TextKey WORKSPACE_EXPORT_ACTION_TOOL_TIP = new TextKey();

	@KeyMeta(name = "package.details.workspace.file.not.supported.message")
	public static final TextKey WORKSPACE_FILE_NOT_SUPPORTED_MESSAGE = new TextKey();

	@KeyMeta(name = "package.details.workspace.file.not.supported.title")
	public static final TextKey WORKSPACE_FILE_NOT_SUPPORTED_TITLE = new TextKey();

	@KeyMeta(name = "package.details.workspace.file.unrecognized.message")
	public static final TextKey WORKSPACE_FILE_UNRECOGNIZED_MESSAGE = new TextKey();

	@KeyMeta(name = "package.details.workspace.file.unrecognized.title")
	public static final TextKey WORKSPACE_FILE_UNRECOGNIZED_TITLE = new TextKey();

	@KeyMeta(name = "package.details.workspace.group")
	public static final TextKey WORKSPACE_GROUP = new TextKey();

	@KeyMeta(name = "package.details.workspace.remove.action.tool.tip")
	public static final TextKey WORKSPACE_REMOVE_ACTION_TOOL_TIP = new TextKey();

	@KeyMeta(name = "package.details.workspace.replace.action.icon")
	public static final ImageKey WORKSPACE_REPLACE_ACTION_ICON = new ImageKey();

	@KeyMeta(name = "package.details.workspace.replace.action.tool.tip")
	public static final TextKey WORKSPACE_REPLACE_ACTION_TOOL_TIP = new TextKey();

	@KeyMeta(name = "package.details.workspace.replace.dialog.message")
	public static final TextKey WORKSPACE_REPLACE_DIALOG_MESSAGE = new TextKey();

	@KeyMeta(name = "package.details.workspace.replace.dialog.title")
	public static final TextKey WORKSPACE_REPLACE_DIALOG_TITLE = new TextKey();

	/**
	 * Eight task texts: a message, plus type texts for add task, class, preferences, project set
	 * and unknown. Preferences and project set each have a subtitle as well.
	 */
	@KeyMeta(name = "package.details.workspace.tasks.message")
	public static final TextKey WORKSPACE_TASKS_MESSAGE = new TextKey();

	@KeyMeta(name = "package.details.workspace.tasks.type.add.task")
	public static final TextKey WORKSPACE_TASKS_TYPE_ADD_TASK = new TextKey();

	@KeyMeta(name = "package.details.workspace.tasks.type.class")
	public static final TextKey WORKSPACE_TASKS_TYPE_CLASS = new TextKey();

	@KeyMeta(name = "package.details.workspace.tasks.type.preferences")
	public static final TextKey WORKSPACE_TASKS_TYPE_PREFERENCES = new TextKey();

	@KeyMeta(name = "package.details.workspace.tasks.type.preferences.subtitle")
	public static final TextKey WORKSPACE_TASKS_TYPE_PREFERENCES_SUBTITLE = new TextKey();

	@KeyMeta(name = "package.details.workspace.tasks.type.project.set")
	public static final TextKey WORKSPACE_TASKS_TYPE_PROJECT_SET = new TextKey();

	@KeyMeta(name = "package.details.workspace.tasks.type.project.set.subtitle")
	public static final TextKey WORKSPACE_TASKS_TYPE_PROJECT_SET_SUBTITLE = new TextKey();

	@KeyMeta(name = "package.details.workspace.tasks.type.unknown")
	public static final TextKey WORKSPACE_TASKS_TYPE_UNKNOWN = new TextKey();

	/**
	 * WORKSPACE_UNKNOWN_ICON follows the task texts only because UNKNOWN sorts after TASKS; it
	 * belongs to no task key.
	 */
	@KeyMeta(name = "package.details.workspace.unknown.icon")
	public static final ImageKey WORKSPACE_UNKNOWN_ICON = new ImageKey();

	@KeyMeta(name = "package.details.workspace.up.action.icon")
	public static final ImageKey WORKSPACE_UP_ACTION_ICON = new ImageKey();

	@KeyMeta(name = "package.details.workspace.up.action.tool.tip")
	public static final TextKey WORKSPACE_UP_ACTION_TOOL_TIP = new TextKey();
}
