/*
 * Declares the named text and image keys used by the access policies admin page and its policy
 * details, dialogs and tabs. Each constant pairs a TextKey or ImageKey instance with the dotted
 * name in its KeyMeta annotation, and the key's type tells which kind of resource the name refers
 * to. Interface fields are implicitly public, static and final, so each key is one shared instance
 * created when the interface is initialized. Nothing here turns a name into text or an image; the
 * interface only gathers the keys under ConsumedKeySet.
 */
package com.privavik.pulse.tools.delivery.admin.pages.policies;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.ImageKey;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

/**
 * Declares no methods, only constants, so a class that implements it can use every key
 * unqualified, while other code refers to them as AccessPoliciesKeys.NAME.
 */
public interface AccessPoliciesKeys extends ConsumedKeySet {
	/**
	 * Navigation node and page header keys. The name string in KeyMeta, not the Java field name,
	 * identifies the resource, so a field can be renamed freely but editing a name string points
	 * the key at a different entry.
	 */
	@KeyMeta(name="access.policies.node.label") public TextKey NODE_LABEL = new TextKey();
	@KeyMeta(name="access.policies.page.title") public TextKey PAGE_TITLE = new TextKey();
	@KeyMeta(name="access.policies.page.message") public TextKey PAGE_MESSAGE = new TextKey();
	@KeyMeta(name="access.policies.page.image") public ImageKey PAGE_IMAGE = new ImageKey();
	/**
	 * Summary keys for a policy: one icon, one subtitle for each setting (admins only, portal,
	 * online, offline, restricted OS), and a second icon for policies with an OS restriction.
	 */
	@KeyMeta(name="access.policies.details.icon") public ImageKey POLICY_ICON = new ImageKey();
	@KeyMeta(name = "access.policies.details.subtitle.admins.only") public TextKey POLICY_SUBTITLE_ADMINS_ONLY = new TextKey();
	@KeyMeta(name = "access.policies.details.subtitle.portal") public TextKey POLICY_SUBTITLE_PORTAL = new TextKey();
	@KeyMeta(name = "access.policies.details.subtitle.online") public TextKey POLICY_SUBTITLE_ONLINE = new TextKey();
	@KeyMeta(name = "access.policies.details.subtitle.offline") public TextKey POLICY_SUBTITLE_OFFLINE = new TextKey();
	@KeyMeta(name = "access.policies.details.subtitle.restricted.os") public TextKey POLICY_SUBTITLE_RESTRICTED_OS = new TextKey();
	@KeyMeta(name = "access.policies.details.restricted.icon") public ImageKey POLICY_RESTRICTED_ICON = new ImageKey();
	/**
	 * Add-policy action and dialog keys, with two validation messages: one for a missing title and
	 * one for a title that is not unique.
	 */
	@KeyMeta(name="access.policies.add.policy") public TextKey ADD_POLICY_LABEL = new TextKey();
	@KeyMeta(name="access.policies.add.policy.title") public TextKey ADD_POLICY_TITLE = new TextKey();
	@KeyMeta(name="access.policies.add.policy.message") public TextKey ADD_POLICY_MESSAGE = new TextKey();
	@KeyMeta(name="access.policies.add.policy.error.title.required") public TextKey ERROR_POLICY_TITLE_REQUIRED = new TextKey();
	@KeyMeta(name="access.policies.add.policy.error.title.not.unique") public TextKey ERROR_POLICY_TITLE_NOT_UNIQUE = new TextKey();
	/**
	 * Remove-policy keys: the action label, a label for when removal is not allowed, a reason text
	 * for the default policy case, and the confirmation title and message.
	 */
	@KeyMeta(name="access.policies.remove.policy") public TextKey REMOVE_POLICY_LABEL = new TextKey();
	@KeyMeta(name="access.policies.cant.remove.policy") public TextKey CANT_REMOVE_POLICY_LABEL = new TextKey();
	@KeyMeta(name="access.policies.cant.remove.is.default") public TextKey CANT_REMOVE_POLICY_IS_DEFAULT = new TextKey();
	@KeyMeta(name="access.policies.remove.policy.title") public TextKey REMOVE_POLICY_TITLE = new TextKey();
	@KeyMeta(name="access.policies.remove.policy.message") public TextKey REMOVE_POLICY_MESSAGE = new TextKey();
	/**
	 * Default-policy action label and the label used when that action is not available.
	 */
	@KeyMeta(name="access.policies.set.default.policy") public TextKey SET_DEFAULT_POLICY_LABEL = new TextKey();
	@KeyMeta(name = "access.policies.cant.set.default.policy") public TextKey CANT_SET_DEFAULT_POLICY_LABEL = new TextKey();
	/**
	 * Headings for the master, usage and details groups of the page.
	 */
	@KeyMeta(name="access.policies.details.master.group") public TextKey MASTER_GROUP = new TextKey();
	@KeyMeta(name="access.policies.details.usage.group") public TextKey USAGE_GROUP = new TextKey();
	@KeyMeta(name="access.policies.details.details.group") public TextKey DETAILS_GROUP = new TextKey();
	@KeyMeta(name="access.policies.details.title.label") public TextKey TITLE_LABEL = new TextKey();
	/**
	 * Each details setting from here down to the show-group entry uses an image, title and
	 * subtitle triple with a shared name stem; keep all three keys together when adding or
	 * renaming a setting so none of its resources is left unnamed.
	 */
	@KeyMeta(name="access.policies.details.restrict.os.image") public ImageKey RESTRICT_OS_IMAGE = new ImageKey();
	@KeyMeta(name="access.policies.details.restrict.os.title") public TextKey RESTRICT_OS_TITLE= new TextKey();
	@KeyMeta(name="access.policies.details.restrict.os.subtitle") public TextKey RESTRICT_OS_SUBTITLE = new TextKey();
	@KeyMeta(name="access.policies.details.admins.only.image") public ImageKey ADMINS_ONLY_IMAGE = new ImageKey();
	@KeyMeta(name="access.policies.details.admins.only.title") public TextKey ADMINS_ONLY_TITLE = new TextKey();
	@KeyMeta(name="access.policies.details.admins.only.subtitle") public TextKey ADMINS_ONLY_SUBTITLE = new TextKey();
	@KeyMeta(name="access.policies.details.portal.image") public ImageKey AVAILABLE_PORTAL_IMAGE = new ImageKey();
	@KeyMeta(name="access.policies.details.portal.title") public TextKey AVAILABLE_PORTAL_TITLE = new TextKey();
	@KeyMeta(name="access.policies.details.portal.subtitle") public TextKey AVAILABLE_PORTAL_SUBTITLE = new TextKey();
	@KeyMeta(name="access.policies.details.online.image") public ImageKey AVAILABLE_ONLINE_IMAGE = new ImageKey();
	@KeyMeta(name="access.policies.details.online.title") public TextKey AVAILABLE_ONLINE_TITLE = new TextKey();
	@KeyMeta(name="access.policies.details.online.subtitle") public TextKey AVAILABLE_ONLINE_SUBTITLE = new TextKey();
	@KeyMeta(name="access.policies.details.offline.image") public ImageKey AVAILABLE_OFFLINE_IMAGE = new ImageKey();
	@KeyMeta(name="access.policies.details.offline.title") public TextKey AVAILABLE_OFFLINE_TITLE = new TextKey();
	@KeyMeta(name="access.policies.details.offline.subtitle") public TextKey AVAILABLE_OFFLINE_SUBTITLE = new TextKey();
	@KeyMeta(name="access.policies.details.show.portal.image") public ImageKey SHOW_PORTAL_IMAGE = new ImageKey();
	@KeyMeta(name="access.policies.details.show.portal.title") public TextKey SHOW_PORTAL_TITLE = new TextKey();
	@KeyMeta(name="access.policies.details.show.portal.subtitle") public TextKey SHOW_PORTAL_SUBTITLE = new TextKey();
	@KeyMeta(name="access.policies.details.show.group.image") public ImageKey SHOW_GROUP_IMAGE = new ImageKey();
	@KeyMeta(name="access.policies.details.show.group.title") public TextKey SHOW_GROUP_TITLE = new TextKey();
	@KeyMeta(name="access.policies.details.show.group.subtitle") public TextKey SHOW_GROUP_SUBTITLE = new TextKey();
	/**
	 * A label and an icon key for each of three platforms, Linux, Windows and Mac, paired by name
	 * stem, followed by the title for offering platforms.
	 */
	@KeyMeta(name="access.policies.details.linux.label") public TextKey LINUX = new TextKey();
	@KeyMeta(name="access.policies.details.windows.label") public TextKey WINDOWS = new TextKey();
	@KeyMeta(name="access.policies.details.mac.label") public TextKey MAC = new TextKey();
	@KeyMeta(name="access.policies.details.linux.icon.16") public ImageKey LINUX_ICON = new ImageKey();
	@KeyMeta(name="access.policies.details.windows.icon.16") public ImageKey WINDOWS_ICON = new ImageKey();
	@KeyMeta(name="access.policies.details.mac.icon.16") public ImageKey MAC_ICON = new ImageKey();
	@KeyMeta(name="access.policies.details.offer.platforms.title") public TextKey OFFER_PLATFORMS_TITLE = new TextKey();
	/**
	 * Usage section keys: the text shown when a policy has no usage and the header of the usage
	 * table's column.
	 */
	@KeyMeta(name="access.policies.usage.no.usage.label") public TextKey USAGE_NO_USAGE_LABEL = new TextKey();
	@KeyMeta(name="access.policies.usage.table.column") public TextKey USAGE_TABLE_COLUMN = new TextKey();
	/**
	 * Validation error keys. The two combined keys at the end of this group cover a title error
	 * and an OS restriction error together, so one message can be shown instead of two separate
	 * ones.
	 */
	@KeyMeta(name="access.policies.details.restrict.os.error.selection.required") public TextKey ERROR_RESTRICT_OS_SELECTION_REQUIRED = new TextKey();
	@KeyMeta(name="access.policies.title.required.group.error") public TextKey TITLE_REQUIRED_GROUP_ERROR = new TextKey();
	@KeyMeta(name="access.policies.title.not.unique.group.error") public TextKey TITLE_NOT_UNIQUE_GROUP_ERROR = new TextKey();
	@KeyMeta(name="access.policies.os.restriction.group.error") public TextKey OS_RESTRICTION_GROUP_ERROR = new TextKey();
	@KeyMeta(name="access.policies.no.installers.error") public TextKey NO_INSTALLERS_ERROR = new TextKey();
	@KeyMeta(name="access.policies.title.required.and.os.restriction.group.error") public TextKey TITLE_REQUIRED_AND_OS_RESTRICTION_GROUP_ERROR = new TextKey();
	@KeyMeta(name="access.policies.title.not.unique.and.os.restriction.group.error") public TextKey TITLE_NOT_UNIQUE_AND_OS_RESTRICTION_GROUP_ERROR = new TextKey();
	/**
	 * Duplicate action text plus the message and title of the input prompt that goes with it.
	 */
	@KeyMeta(name="access.policies.duplicate.action.text") public TextKey DUPLICATE_ACTION_TEXT = new TextKey();
	@KeyMeta(name="access.policies.duplicate.input.message") public TextKey DUPLICATE_INPUT_MESSAGE = new TextKey();
	@KeyMeta(name="access.policies.duplicate.input.title") public TextKey DUPLICATE_INPUT_TITLE = new TextKey();
	/**
	 * One image for each details tab: packaging, branding, availability and license.
	 */
	@KeyMeta(name="access.policies.tab.packaging.image") public ImageKey TAB_PACKAGING_IMAGE = new ImageKey();
	@KeyMeta(name="access.policies.tab.branding.image") public ImageKey TAB_BRANDING_IMAGE = new ImageKey();
	@KeyMeta(name="access.policies.tab.availability.image") public ImageKey TAB_AVAILABILITY_IMAGE = new ImageKey();
	@KeyMeta(name="access.policies.tab.license.image") public ImageKey TAB_LICENSE_IMAGE = new ImageKey();
	/**
	 * Installation settings image and the optimization setting, which follows the image, title and
	 * subtitle pattern and adds labels for its CPU and network options.
	 */
	@KeyMeta(name="access.policies.installation.settings.image") public ImageKey INSTALLATION_SETTINGS_IMAGE = new ImageKey();
	@KeyMeta(name="access.policies.installation.optimization.image") public ImageKey INSTALLATION_OPTIMIZATION_IMAGE = new ImageKey();
	@KeyMeta(name="access.policies.installation.optimization.title") public TextKey INSTALLATION_OPTIMIZATION_TITLE = new TextKey();
	@KeyMeta(name="access.policies.installation.optimization.subtitle") public TextKey INSTALLATION_OPTIMIZATION_SUBTITLE = new TextKey();
	@KeyMeta(name="access.policies.installation.optimization.cpu.label") public TextKey INSTALLATION_OPTIMIZATION_CPU_LABEL = new TextKey();
	@KeyMeta(name="access.policies.installation.optimization.network.label") public TextKey INSTALLATION_OPTIMIZATION_NETWORK_LABEL = new TextKey();
}
