/*
 * Declares the text and image resource keys that the security policies admin page consumes. Each
 * constant is a TextKey or ImageKey object, and its @KeyMeta annotation gives the dotted key name,
 * always under the security.policies prefix. Interface fields are implicitly public, static and
 * final, so each key object is created once, when the interface is initialized, and every
 * reference shares it. The keys fall into groups by page area: header, catalog icons, detail
 * subtitles, policy actions, detail groups, per-setting image/title/subtitle sets, site
 * restriction dialogs, group validation errors, tabs, duplication and advanced support.
 */
package com.privavik.pulse.tools.delivery.admin.pages.policies;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.ImageKey;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

/**
 * The interface declares no methods of its own, only constants; whatever ConsumedKeySet declares
 * is inherited unchanged.
 */
public interface SecurityPoliciesKeys extends ConsumedKeySet {

	/**
	 * The Java field name does not reliably yield the key name (POLICY_ICON, for example, maps to
	 * details.icon). Code that resolves a key by name must therefore use the annotation string.
	 * Renaming a field leaves that string alone, while editing the annotation changes the key.
	 */
	@KeyMeta(name="security.policies.node.label")
	public final TextKey NODE_LABEL = new TextKey();
	
	@KeyMeta(name="security.policies.page.title")
	public final TextKey PAGE_TITLE = new TextKey();
	
	@KeyMeta(name="security.policies.page.message")
	public final TextKey PAGE_MESSAGE = new TextKey();
	
	/**
	 * Text and image keys are mixed freely here; only the declared type, TextKey or ImageKey,
	 * tells which kind of resource a constant names.
	 */
	@KeyMeta(name="security.policies.page.image")
	public final ImageKey PAGE_IMAGE = new ImageKey();
	
	/**
	 * The catalog pair shares the same numeric suffix in both the field name and the key name, so
	 * keep the two in step if that suffix ever changes.
	 */
	@KeyMeta(name="security.policies.catalog.excluded.22")
	public final ImageKey CATALOG_EXCLUDED_22 = new ImageKey();
	
	@KeyMeta(name="security.policies.catalog.selected.22")
	public final ImageKey CATALOG_SELECTED_22 = new ImageKey();
	
	/**
	 * This key and the six subtitle keys after it share the details prefix. Each subtitle key
	 * matches one area of policy settings: expiration, changes, updates, package admin, allow and
	 * deny.
	 */
	@KeyMeta(name="security.policies.details.icon")
	public final ImageKey POLICY_ICON = new ImageKey();
	
	@KeyMeta(name="security.policies.details.subtitle.expiration")
	public final TextKey POLICY_SUBTITLE_EXPIRATION = new TextKey();
	
	@KeyMeta(name="security.policies.details.subtitle.changes")
	public final TextKey POLICY_SUBTITLE_CHANGES = new TextKey();
	
	@KeyMeta(name="security.policies.details.subtitle.updates")
	public final TextKey POLICY_SUBTITLE_UPDATES = new TextKey();
	
	@KeyMeta(name="security.policies.details.subtitle.package.admin")
	public final TextKey POLICY_SUBTITLE_PACKAGE_ADMIN = new TextKey();
	
	@KeyMeta(name="security.policies.details.subtitle.allow")
	public final TextKey POLICY_SUBTITLE_ALLOW = new TextKey();
	
	@KeyMeta(name="security.policies.details.subtitle.deny")
	public final TextKey POLICY_SUBTITLE_DENY = new TextKey();

	/**
	 * The add-policy flow uses a label, a dialog title and message, and two validation errors. A
	 * title can be rejected as missing or as not unique.
	 */
	@KeyMeta(name="security.policies.add.policy")
	public final TextKey ADD_POLICY_LABEL = new TextKey();
	
	@KeyMeta(name="security.policies.add.policy.title")
	public final TextKey ADD_POLICY_TITLE = new TextKey();

	@KeyMeta(name="security.policies.add.policy.message")
	public final TextKey ADD_POLICY_MESSAGE = new TextKey();
	
	@KeyMeta(name="security.policies.add.policy.error.title.required")
	public final TextKey ERROR_POLICY_TITLE_REQUIRED = new TextKey();

	@KeyMeta(name="security.policies.add.policy.error.title.not.unique")
	public final TextKey ERROR_POLICY_TITLE_NOT_UNIQUE = new TextKey();
	
	/**
	 * Removal has separate labels for the allowed and refused cases. CANT_REMOVE_POLICY_IS_DEFAULT
	 * gives the reason text for a default policy.
	 */
	@KeyMeta(name="security.policies.remove.policy")
	public final TextKey REMOVE_POLICY_LABEL = new TextKey();
	
	@KeyMeta(name="security.policies.cant.remove.policy")
	public final TextKey CANT_REMOVE_POLICY_LABEL = new TextKey();

	@KeyMeta(name="security.policies.cant.remove.is.default")
	public final TextKey CANT_REMOVE_POLICY_IS_DEFAULT = new TextKey();

	@KeyMeta(name="security.policies.remove.policy.title")
	public final TextKey REMOVE_POLICY_TITLE = new TextKey();

	@KeyMeta(name="security.policies.remove.policy.message")
	public final TextKey REMOVE_POLICY_MESSAGE = new TextKey();
	
	/**
	 * Setting the default policy follows the same pattern as removal: one label for when the
	 * action applies and one for when it cannot.
	 */
	@KeyMeta(name="security.policies.set.default.policy")
	public final TextKey SET_DEFAULT_POLICY_LABEL = new TextKey();
	
	@KeyMeta(name="security.policies.cant.set.default.policy")
	public final TextKey CANT_SET_DEFAULT_POLICY_LABEL = new TextKey();
	
	/**
	 * These three keys name the master, usage and details groups of the details view. Note that
	 * the details group key repeats the word details in its name.
	 */
	@KeyMeta(name="security.policies.details.master.group")
	public final TextKey MASTER_GROUP = new TextKey();

	@KeyMeta(name="security.policies.details.usage.group")
	public final TextKey USAGE_GROUP = new TextKey();

	@KeyMeta(name="security.policies.details.details.group")
	public final TextKey DETAILS_GROUP = new TextKey();
	
	@KeyMeta(name="security.policies.details.title.label")
	public final TextKey TITLE_LABEL = new TextKey();
	
	/**
	 * From here on, most settings come as an image, title and subtitle that share one key stem and
	 * differ only in the last segment. The end-user sources (site, catalog, non-secure) follow
	 * this pattern in that order.
	 */
	@KeyMeta(name="security.policies.details.end.user.from.site.image")
	public final ImageKey END_USER_FROM_SITE_IMAGE = new ImageKey();
	
	@KeyMeta(name="security.policies.details.end.user.from.site.title")
	public final TextKey END_USER_FROM_SITE_TITLE = new TextKey();
	
	@KeyMeta(name="security.policies.details.end.user.from.site.subtitle")
	public final TextKey END_USER_FROM_SITE_SUBTITLE = new TextKey();

	@KeyMeta(name="security.policies.details.end.user.from.catalog.image")
	public final ImageKey END_USER_FROM_CATALOG_IMAGE = new ImageKey();
	
	@KeyMeta(name="security.policies.details.end.user.from.catalog.title")
	public final TextKey END_USER_FROM_CATALOG_TITLE = new TextKey();
	
	@KeyMeta(name="security.policies.details.end.user.from.catalog.subtitle")
	public final TextKey END_USER_FROM_CATALOG_SUBTITLE = new TextKey();

	@KeyMeta(name="security.policies.details.end.user.from.non.secure.image")
	public final ImageKey END_USER_FROM_NON_SECURE_IMAGE = new ImageKey();
	
	@KeyMeta(name="security.policies.details.end.user.from.non.secure.title")
	public final TextKey END_USER_FROM_NON_SECURE_TITLE = new TextKey();
	
	@KeyMeta(name="security.policies.details.end.user.from.non.secure.subtitle")
	public final TextKey END_USER_FROM_NON_SECURE_SUBTITLE = new TextKey();

	/**
	 * The expiration and update settings use the same three-key pattern as the end-user sources
	 * above.
	 */
	@KeyMeta(name="security.policies.details.on.expiration.image")
	public final ImageKey ON_EXPIRATION_IMAGE = new ImageKey();
	
	@KeyMeta(name="security.policies.details.on.expiration.title")
	public final TextKey ON_EXPIRATION_TITLE = new TextKey();
	
	@KeyMeta(name="security.policies.details.on.expiration.subtitle")
	public final TextKey ON_EXPIRATION_SUBTITLE = new TextKey();

	@KeyMeta(name="security.policies.details.on.update.image")
	public final ImageKey ON_UPDATE_IMAGE = new ImageKey();
	
	@KeyMeta(name="security.policies.details.on.update.title")
	public final TextKey ON_UPDATE_TITLE = new TextKey();
	
	@KeyMeta(name="security.policies.details.on.update.subtitle")
	public final TextKey ON_UPDATE_SUBTITLE = new TextKey();

	/**
	 * The update check set adds four text keys to the usual three: a field label and one label for
	 * each of the hourly, daily and weekly choices.
	 */
	@KeyMeta(name="security.policies.details.update.check.image")
	public final ImageKey UPDATE_CHECK_IMAGE = new ImageKey();
	
	@KeyMeta(name="security.policies.details.update.check.title")
	public final TextKey UPDATE_CHECK_TITLE = new TextKey();
	
	@KeyMeta(name="security.policies.details.update.check.subtitle")
	public final TextKey UPDATE_CHECK_SUBTITLE = new TextKey();
	
	@KeyMeta(name="security.policies.details.update.check.label")
	public final TextKey UPDATE_CHECK_LABEL = new TextKey();
	
	@KeyMeta(name="security.policies.details.update.check.hourly")
	public final TextKey UPDATE_CHECK_HOURLY_LABEL = new TextKey();
	
	@KeyMeta(name="security.policies.details.update.check.daily")
	public final TextKey UPDATE_CHECK_DAILY_LABEL = new TextKey();
	
	@KeyMeta(name="security.policies.details.update.check.weekly")
	public final TextKey UPDATE_CHECK_WEEKLY_LABEL = new TextKey();

	/**
	 * The advanced updates setting uses only the usual image, title and subtitle keys.
	 */
	@KeyMeta(name="security.policies.details.advanced.updates.image")
	public final ImageKey ADVANCED_UPDATES_IMAGE = new ImageKey();
	
	@KeyMeta(name="security.policies.details.advanced.updates.title")
	public final TextKey ADVANCED_UPDATES_TITLE = new TextKey();
	
	@KeyMeta(name="security.policies.details.advanced.updates.subtitle")
	public final TextKey ADVANCED_UPDATES_SUBTITLE = new TextKey();
	
	/**
	 * These two labels name the allow-all and allow-restricted choices; the keys that follow cover
	 * the restricted list and its site dialogs.
	 */
	@KeyMeta(name="security.policies.details.allow.all.label")
	public final TextKey ALLOW_ALL_LABEL = new TextKey();
	
	@KeyMeta(name="security.policies.details.allow.restricted.label")
	public final TextKey ALLOW_RESTRICTED_LABEL = new TextKey();

	/**
	 * The restricted site list has add and remove action labels and a column header. Each dialog
	 * then gets its own message and title, and the add dialog also gets example text.
	 */
	@KeyMeta(name="security.policies.details.allow.restricted.add.site")
	public final TextKey ALLOW_RESTRICTED_ADD_SITE = new TextKey();

	@KeyMeta(name="security.policies.details.allow.restricted.remove.site")
	public final TextKey ALLOW_RESTRICTED_REMOVE_SITE = new TextKey();
	
	@KeyMeta(name="security.policies.details.allow.restricted.column")
	public final TextKey ALLOW_RESTRICTED_COLUMN = new TextKey();

	@KeyMeta(name="security.policies.details.allow.restricted.add.site.message")
	public final TextKey ALLOW_RESTRICTED_ADD_SITE_MESSAGE = new TextKey();

	@KeyMeta(name="security.policies.details.allow.restricted.add.site.example")
	public final TextKey ALLOW_RESTRICTED_ADD_SITE_EXAMPLE = new TextKey();

	@KeyMeta(name="security.policies.details.allow.restricted.add.site.title")
	public final TextKey ALLOW_RESTRICTED_ADD_SITE_TITLE = new TextKey();
	
	@KeyMeta(name="security.policies.details.allow.restricted.remove.site.message")
	public final TextKey ALLOW_RESTRICTED_REMOVE_SITE_MESSAGE = new TextKey();

	@KeyMeta(name="security.policies.details.allow.restricted.remove.site.title")
	public final TextKey ALLOW_RESTRICTED_REMOVE_SITE_TITLE = new TextKey();

	/**
	 * The ERROR_ALLOWED_SITE fields map to keys under allow.restricted.add.site.site. A site
	 * entered in the add dialog can be rejected as missing or as invalid.
	 */
	@KeyMeta(name="security.policies.details.allow.restricted.add.site.site.required")
	public final TextKey ERROR_ALLOWED_SITE_REQUIRED = new TextKey();

	@KeyMeta(name="security.policies.details.allow.restricted.add.site.site.invalid")
	public final TextKey ERROR_ALLOWED_SITE_INVALID = new TextKey();

	/**
	 * The delayed choice is worded with a within label and a days label. AS_DESIRED_LABEL is a
	 * separate choice under the details prefix.
	 */
	@KeyMeta(name="security.policies.details.allow.delayed.within.label")
	public final TextKey ALLOW_DELAYED_WITHIN_LABEL = new TextKey();
	
	@KeyMeta(name="security.policies.details.allow.delayed.days.label")
	public final TextKey ALLOW_DELAYED_DAYS_LABEL = new TextKey();
	
	@KeyMeta(name="security.policies.details.as.desired.label")
	public final TextKey AS_DESIRED_LABEL = new TextKey();

	/**
	 * Package admin follows the image, title and subtitle pattern. It then splits by whether a
	 * password is set, with both states carrying a plain text key and a hyperlink key.
	 */
	@KeyMeta(name="security.policies.details.package.admin.image")
	public final ImageKey PACKAGE_ADMIN_IMAGE = new ImageKey();
	
	@KeyMeta(name="security.policies.details.package.admin.title")
	public final TextKey PACKAGE_ADMIN_TITLE = new TextKey();
	
	@KeyMeta(name="security.policies.details.package.admin.subtitle")
	public final TextKey PACKAGE_ADMIN_SUBTITLE = new TextKey();
	
	@KeyMeta(name="security.policies.details.package.admin.password.set")
	public final TextKey PACKAGE_ADMIN_PASSWORD_SET = new TextKey();
	
	@KeyMeta(name="security.policies.details.package.admin.password.set.hyperlink")
	public final TextKey PACKAGE_ADMIN_PASSWORD_SET_HYPERLINK = new TextKey();
	
	@KeyMeta(name="security.policies.details.package.admin.password.not.set")
	public final TextKey PACKAGE_ADMIN_PASSWORD_NOT_SET = new TextKey();
	
	@KeyMeta(name="security.policies.details.package.admin.password.not.set.hyperlink")
	public final TextKey PACKAGE_ADMIN_PASSWORD_NOT_SET_HYPERLINK = new TextKey();

	/**
	 * The usage group has one label for when a policy has no usage and one column header for the
	 * usage table.
	 */
	@KeyMeta(name="security.policies.usage.no.usage.label")
	public final TextKey USAGE_NO_USAGE_LABEL = new TextKey();
	
	@KeyMeta(name="security.policies.usage.table.column")
	public final TextKey USAGE_TABLE_COLUMN = new TextKey();
	
	/**
	 * Group validation messages are combined messages. Each title problem (missing or not unique)
	 * has its own key, a key paired with sites, a key paired with admin password, and an all-with
	 * key. Sites, admin password, and both together also have their own keys.
	 */
	@KeyMeta(name="security.policies.group.error.title.required")
	public final TextKey GROUP_ERROR_TITLE_REQUIRED = new TextKey();
	
	@KeyMeta(name="security.policies.group.error.title.not.unique")
	public final TextKey GROUP_ERROR_TITLE_NOT_UNIQUE = new TextKey();
	
	@KeyMeta(name="security.policies.group.error.sites")
	public final TextKey GROUP_ERROR_SITES = new TextKey();
	
	@KeyMeta(name="security.policies.group.error.admin.password.")
	public final TextKey GROUP_ERROR_ADMIN_PASSWORD = new TextKey();
	
	@KeyMeta(name="security.policies.group.error.admin.password.and.sites")
	public final TextKey GROUP_ERROR_ADMIN_PASSWORD_AND_SITES = new TextKey();
	
	@KeyMeta(name="security.policies.group.error.all.with.title.required")
	public final TextKey GROUP_ERROR_ALL_WITH_TITLE_REQUIRED = new TextKey();
	
	@KeyMeta(name="security.policies.group.error.all.with.title.not.unique")
	public final TextKey GROUP_ERROR_ALL_WITH_TITLE_NOT_UNIQUE = new TextKey();
	
	@KeyMeta(name="security.policies.group.error.title.required.and.sites")
	public final TextKey GROUP_ERROR_TITLE_REQUIRED_AND_SITES = new TextKey();
	
	@KeyMeta(name="security.policies.group.error.title.not.unique.and.sites")
	public final TextKey GROUP_ERROR_TITLE_NOT_UNIQUE_AND_SITES = new TextKey();

	@KeyMeta(name="security.policies.group.error.title.required.and.admin.password")
	public final TextKey GROUP_ERROR_TITLE_REQUIRED_AND_ADMIN_PASSWORD = new TextKey();
	
	@KeyMeta(name="security.policies.group.error.title.not.unique.and.admin.password")
	public final TextKey GROUP_ERROR_TITLE_NOT_UNIQUE_AND_ADMIN_PASSWORD = new TextKey();

	/**
	 * There are four tabs: catalog, end users, updates and advanced. Each has a title key and an
	 * image key, but updates and advanced are declared titles first and images after.
	 */
	@KeyMeta(name="security.policies.tab.catalog.title")
	public final TextKey TAB_CATALOG_TITLE = new TextKey();

	@KeyMeta(name="security.policies.tab.catalog.image")
	public final ImageKey TAB_CATALOG_IMAGE = new ImageKey();

	@KeyMeta(name="security.policies.tab.end.users.title")
	public final TextKey TAB_END_USERS_TITLE = new TextKey();

	@KeyMeta(name="security.policies.tab.end.users.image")
	public final ImageKey TAB_END_USERS_IMAGE = new ImageKey();
	
	@KeyMeta(name="security.policies.tab.updates.title")
	public final TextKey TAB_UPDATES_TITLE = new TextKey();

	@KeyMeta(name="security.policies.tab.advanced.title")
	public final TextKey TAB_ADVANCED_TITLE = new TextKey();
	
	@KeyMeta(name="security.policies.tab.updates.image")
	public final ImageKey TAB_UPDATES_IMAGE = new ImageKey();

	@KeyMeta(name="security.policies.tab.advanced.image")
	public final ImageKey TAB_ADVANCED_IMAGE = new ImageKey();
	
	/**
	 * Duplicating a policy needs an action text plus an input dialog message and title.
	 */
	@KeyMeta(name="security.policies.duplicate.action.text")
	public final TextKey DUPLICATE_ACTION_TEXT = new TextKey();

	@KeyMeta(name="security.policies.duplicate.input.message")
	public final TextKey DUPLICATE_INPUT_MESSAGE = new TextKey();

	@KeyMeta(name="security.policies.duplicate.input.title")
	public final TextKey DUPLICATE_INPUT_TITLE = new TextKey();
	
	/**
	 * The field prefix END_USER is singular, while the key stem uses end.users. Search by the
	 * annotation string when tracing this set.
	 */
	@KeyMeta(name="security.policies.details.end.users.change.components.image")
	public final ImageKey END_USER_CHANGE_COMPONENTS_IMAGE = new ImageKey();
	
	@KeyMeta(name="security.policies.details.end.users.change.components.title")
	public final TextKey END_USER_CHANGE_COMPONENTS_TITLE = new TextKey();
	
	@KeyMeta(name="security.policies.details.end.users.change.components.subtitle")
	public final TextKey END_USER_CHANGE_COMPONENTS_SUBTITLE = new TextKey();
	
	/**
	 * The dropins set is declared in title, subtitle, image order, unlike the image-first sets
	 * above.
	 */
	@KeyMeta(name="security.policies.details.end.users.from.dropins.title")
	public final TextKey DROPINS_TITLE = new TextKey();
	
	@KeyMeta(name="security.policies.details.end.users.from.dropins.subtitle")
	public final TextKey DROPINS_SUBTITLE = new TextKey();
	
	@KeyMeta(name="security.policies.details.end.users.from.dropins.image")
	public final ImageKey DROPINS_IMAGE = new ImageKey();

	/**
	 * The support setting follows the three-key pattern, but its image constant is named ICON
	 * while its key name ends in image.
	 */
	@KeyMeta(name="security.policies.advanced.enable.support.title")
	public final TextKey ADVANCED_ENABLE_SUPPORT_TITLE = new TextKey();
	
	@KeyMeta(name="security.policies.advanced.enable.support.subtitle")
	public final TextKey ADVANCED_ENABLE_SUPPORT_SUBTITLE = new TextKey();
	
	@KeyMeta(name="security.policies.advanced.enable.support.image")
	public final ImageKey ADVANCED_ENABLE_SUPPORT_ICON = new ImageKey();

}
