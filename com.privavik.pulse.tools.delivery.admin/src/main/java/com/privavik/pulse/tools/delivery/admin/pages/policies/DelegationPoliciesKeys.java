/*
 * Declares the named text and image keys for the delegation policies pages of this package, as
 * constants on an interface that extends ConsumedKeySet. Each constant is a fresh TextKey or
 * ImageKey, tagged by a KeyMeta annotation whose dotted name starts with "delegation.policies.".
 * Code elsewhere reaches a key through its field, while the annotation string is the key's name.
 * Interface fields are implicitly public, static and final, so each key object is built once, when
 * the interface is initialized, and no field can be reassigned.
 */
package com.privavik.pulse.tools.delivery.admin.pages.policies;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.ImageKey;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

/**
 * Implementers inherit every constant below, so they can use a key by its short field name without
 * the interface prefix. The public static modifiers written on each field repeat what the
 * interface already implies; removing them changes nothing, but adding a non-final assignment
 * anywhere would not compile.
 */
public interface DelegationPoliciesKeys extends ConsumedKeySet {

    /**
     * The two icon keys differ only in the trailing number of their names, kept as written. They
     * are separate ImageKey objects, so code that takes one does not receive the other.
     */
    @KeyMeta(name = "delegation.policies.icon54")
    public static ImageKey DELEGATION_POLICIES_ICON54 = new ImageKey();
    @KeyMeta(name = "delegation.policies.icon32")
    public static ImageKey DELEGATION_POLICIES_ICON32 = new ImageKey();

    /**
     * A lone text key directly under the "delegation.policies." prefix, with no details, page or
     * tab segment between.
     */
    @KeyMeta(name = "delegation.policies.node.label")
    public static TextKey NODE_LABEL = new TextKey();

    /**
     * The page image, message and title form one "page." group. Their declaration order, image
     * then message then title, does not affect the key names.
     */
    @KeyMeta(name = "delegation.policies.page.image")
    public static ImageKey PAGE_IMAGE = new ImageKey();
    @KeyMeta(name = "delegation.policies.page.message")
    public static TextKey PAGE_MESSAGE = new TextKey();
    @KeyMeta(name = "delegation.policies.page.title")
    public static TextKey PAGE_TITLE = new TextKey();

    /**
     * Keys in this run all carry the "details." segment. The field names start with POLICY_,
     * DETAILS_, MASTER_, TITLE_ or USAGE_, so the prefix of a field name does not tell which group
     * its key name belongs to.
     */
    @KeyMeta(name = "delegation.policies.details.icon")
    public static ImageKey POLICY_ICON = new ImageKey();
    @KeyMeta(name = "delegation.policies.details.group")
    public static TextKey DETAILS_GROUP = new TextKey();
    @KeyMeta(name = "delegation.policies.details.master.group")
    public static TextKey MASTER_GROUP = new TextKey();
    /**
     * Each subtitle key pairs a fixed "details.subtitle." stem with one word. Where the field name
     * and the string differ, the KeyMeta string is the key's name.
     */
    @KeyMeta(name = "delegation.policies.details.subtitle.allow")
    public static TextKey POLICY_SUBTITLE_ALLOW = new TextKey();
    @KeyMeta(name = "delegation.policies.details.subtitle.branding")
    public static TextKey POLICY_SUBTITLE_BRANDING = new TextKey();
    @KeyMeta(name = "delegation.policies.details.subtitle.deny")
    public static TextKey POLICY_SUBTITLE_DENY = new TextKey();
    @KeyMeta(name = "delegation.policies.details.subtitle.groups")
    public static TextKey POLICY_SUBTITLE_GROUPS = new TextKey();
    @KeyMeta(name = "delegation.policies.details.subtitle.install")
    public static TextKey POLICY_SUBTITLE_INSTALL = new TextKey();
    @KeyMeta(name = "delegation.policies.details.subtitle.notifications")
    public static TextKey POLICY_SUBTITLE_NOTIFICATIONS = new TextKey();
    @KeyMeta(name = "delegation.policies.details.subtitle.promote")
    public static TextKey POLICY_SUBTITLE_PROMOTE = new TextKey();
    /**
     * The ".secondary" suffix makes this a separate key from the plain promote subtitle above. It
     * is a distinct TextKey object, not a variant of that one.
     */
    @KeyMeta(name = "delegation.policies.details.subtitle.promote.secondary")
    public static TextKey POLICY_SUBTITLE_PROMOTE_SECONDARY = new TextKey();
    /**
     * The only subtitle key here whose last part has two words, "control.authentication".
     */
    @KeyMeta(name = "delegation.policies.details.subtitle.control.authentication")
    public static TextKey POLICY_SUBTITLE_CONTROL_AUTHENTICATION = new TextKey();
    @KeyMeta(name = "delegation.policies.details.subtitle.relink")
    public static TextKey POLICY_SUBTITLE_RELINK = new TextKey();
    /**
     * The field name ends in SNAPSHOTS, but the annotation string ends in the singular "snapshot".
     * Any lookup by name must use the string as written.
     */
    @KeyMeta(name = "delegation.policies.details.subtitle.snapshot")
    public static TextKey POLICY_SUBTITLE_SNAPSHOTS = new TextKey();
    @KeyMeta(name = "delegation.policies.details.subtitle.software")
    public static TextKey POLICY_SUBTITLE_SOFTWARE = new TextKey();
    @KeyMeta(name = "delegation.policies.details.subtitle.workspace.task")
    public static TextKey POLICY_SUBTITLE_WORKSPACE_TASK = new TextKey();
    @KeyMeta(name = "delegation.policies.details.title.label")
    public static TextKey TITLE_LABEL = new TextKey();
    @KeyMeta(name = "delegation.policies.details.usage.group")
    public static TextKey USAGE_GROUP = new TextKey();

    /**
     * The group title errors and the policy title errors further down end in the same words,
     * "title.not.unique" and "title.required". They stay distinct because of their "group." and
     * "add.policy." stems, so renaming a stem can merge two names.
     */
    @KeyMeta(name = "delegation.policies.group.error.title.not.unique")
    public static TextKey GROUP_ERROR_TITLE_NOT_UNIQUE = new TextKey();
    @KeyMeta(name = "delegation.policies.group.error.title.required")
    public static TextKey GROUP_ERROR_TITLE_REQUIRED = new TextKey();

    /**
     * The label key's name is the bare "add.policy" stem, and the title and message keys add one
     * more segment to it. The remove keys below follow the same pattern.
     */
    @KeyMeta(name = "delegation.policies.add.policy")
    public static TextKey ADD_POLICY_LABEL = new TextKey();
    @KeyMeta(name = "delegation.policies.add.policy.title")
    public static TextKey ADD_POLICY_TITLE = new TextKey();
    @KeyMeta(name = "delegation.policies.add.policy.message")
    public static TextKey ADD_POLICY_MESSAGE = new TextKey();
    /**
     * These error keys sit under the "add.policy." stem, but the field names start with
     * ERROR_POLICY_ rather than ADD_POLICY_.
     */
    @KeyMeta(name = "delegation.policies.add.policy.error.title.required")
    public static TextKey ERROR_POLICY_TITLE_REQUIRED = new TextKey();
    @KeyMeta(name = "delegation.policies.add.policy.error.title.not.unique")
    public static TextKey ERROR_POLICY_TITLE_NOT_UNIQUE = new TextKey();
    @KeyMeta(name = "delegation.policies.remove.policy")
    public static TextKey REMOVE_POLICY_LABEL = new TextKey();
    @KeyMeta(name = "delegation.policies.remove.policy.title")
    public static TextKey REMOVE_POLICY_TITLE = new TextKey();
    @KeyMeta(name = "delegation.policies.remove.policy.message")
    public static TextKey REMOVE_POLICY_MESSAGE = new TextKey();
    /**
     * The duplicate keys use their own "duplicate." stem, split into one action text and an input
     * title and message.
     */
    @KeyMeta(name = "delegation.policies.duplicate.action.text")
    public static TextKey DUPLICATE_ACTION_TEXT = new TextKey();
    @KeyMeta(name = "delegation.policies.duplicate.input.message")
    public static TextKey DUPLICATE_INPUT_MESSAGE = new TextKey();
    @KeyMeta(name = "delegation.policies.duplicate.input.title")
    public static TextKey DUPLICATE_INPUT_TITLE = new TextKey();
    /**
     * The two "cant.remove." keys share a stem with each other but not with the "remove.policy"
     * keys above.
     */
    @KeyMeta(name = "delegation.policies.cant.remove.is.default")
    public static TextKey CANT_REMOVE_POLICY_IS_DEFAULT = new TextKey();
    @KeyMeta(name = "delegation.policies.cant.remove.policy")
    public static TextKey CANT_REMOVE_POLICY_LABEL = new TextKey();

    /**
     * Each label that sets a default policy has a matching "cant." form, as the remove keys do.
     */
    @KeyMeta(name = "delegation.policies.set.default.policy")
    public static TextKey SET_DEFAULT_POLICY_LABEL = new TextKey();
    @KeyMeta(name = "delegation.policies.cant.set.default.policy")
    public static TextKey CANT_SET_DEFAULT_POLICY_LABEL = new TextKey();

    /**
     * Each tab gets an image and a title, but no subtitle, unlike the tiles below.
     */
    @KeyMeta(name = "delegation.policies.tab.configuration.image")
    public static ImageKey TAB_CONFIGURATION_IMAGE = new ImageKey();
    @KeyMeta(name = "delegation.policies.tab.configuration.title")
    public static TextKey TAB_CONFIGURATION_TITLE = new TextKey();

    @KeyMeta(name = "delegation.policies.tab.runtime.image")
    public static ImageKey TAB_RUNTIME_IMAGE = new ImageKey();
    @KeyMeta(name = "delegation.policies.tab.runtime.title")
    public static TextKey TAB_RUNTIME_TITLE = new TextKey();

    /**
     * From here to the usage keys, most entries are triples of image, title and subtitle under a
     * "configuration." or "runtime." stem. The segment after that stem is the same within each
     * triple.
     */
    @KeyMeta(name = "delegation.policies.configuration.software.image")
    public static ImageKey MANAGE_SOFTWARE_IMAGE = new ImageKey();
    @KeyMeta(name = "delegation.policies.configuration.software.title")
    public static TextKey MANAGE_SOFTWARE_TITLE = new TextKey();
    @KeyMeta(name = "delegation.policies.configuration.software.subtitle")
    public static TextKey MANAGE_SOFTWARE_SUBTITLE = new TextKey();

    /**
     * The name segment is "workspace", while the field names say WORKSPACE_TASKS.
     */
    @KeyMeta(name = "delegation.policies.configuration.workspace.image")
    public static ImageKey MANAGE_WORKSPACE_TASKS_IMAGE = new ImageKey();
    @KeyMeta(name = "delegation.policies.configuration.workspace.title")
    public static TextKey MANAGE_WORKSPACE_TASKS_TITLE = new TextKey();
    @KeyMeta(name = "delegation.policies.configuration.workspace.subtitle")
    public static TextKey MANAGE_WORKSPACE_TASKS_SUBTITLE = new TextKey();

    @KeyMeta(name = "delegation.policies.configuration.branding.image")
    public static ImageKey MANAGE_BRANDING_IMAGE = new ImageKey();
    @KeyMeta(name = "delegation.policies.configuration.branding.title")
    public static TextKey MANAGE_BRANDING_TITLE = new TextKey();
    @KeyMeta(name = "delegation.policies.configuration.branding.subtitle")
    public static TextKey MANAGE_BRANDING_SUBTITLE = new TextKey();

    @KeyMeta(name = "delegation.policies.configuration.notifications.image")
    public static ImageKey MANAGE_NOTIFICATIONS_IMAGE = new ImageKey();
    @KeyMeta(name = "delegation.policies.configuration.notifications.title")
    public static TextKey MANAGE_NOTIFICATIONS_TITLE = new TextKey();
    @KeyMeta(name = "delegation.policies.configuration.notifications.subtitle")
    public static TextKey MANAGE_NOTIFICATIONS_SUBTITLE = new TextKey();

    @KeyMeta(name = "delegation.policies.configuration.groups.image")
    public static ImageKey MANAGE_GROUPS_IMAGE = new ImageKey();
    @KeyMeta(name = "delegation.policies.configuration.groups.title")
    public static TextKey MANAGE_GROUPS_TITLE = new TextKey();
    @KeyMeta(name = "delegation.policies.configuration.groups.subtitle")
    public static TextKey MANAGE_GROUPS_SUBTITLE = new TextKey();

    /**
     * The first of the "runtime." triples. The relink triple here matches the relink subtitle key
     * under "details.".
     */
    @KeyMeta(name = "delegation.policies.runtime.relink.secondary.image")
    public static ImageKey RELINK_SECONDARY_IMAGE = new ImageKey();
    @KeyMeta(name = "delegation.policies.runtime.relink.secondary.title")
    public static TextKey RELINK_SECONDARY_TITLE = new TextKey();
    @KeyMeta(name = "delegation.policies.runtime.relink.secondary.subtitle")
    public static TextKey RELINK_SECONDARY_SUBTITLE = new TextKey();

    @KeyMeta(name = "delegation.policies.runtime.manage.snapshots.image")
    public static ImageKey MANAGE_SNAPSHOTS_IMAGE = new ImageKey();
    @KeyMeta(name = "delegation.policies.runtime.manage.snapshots.title")
    public static TextKey MANAGE_SNAPSHOTS_TITLE = new TextKey();
    @KeyMeta(name = "delegation.policies.runtime.manage.snapshots.subtitle")
    public static TextKey MANAGE_SNAPSHOTS_SUBTITLE = new TextKey();

    @KeyMeta(name = "delegation.policies.runtime.promote.packages.image")
    public static ImageKey PROMOTE_PACKAGES_IMAGE = new ImageKey();
    @KeyMeta(name = "delegation.policies.runtime.promote.packages.title")
    public static TextKey PROMOTE_PACKAGES_TITLE = new TextKey();
    @KeyMeta(name = "delegation.policies.runtime.promote.packages.subtitle")
    public static TextKey PROMOTE_PACKAGES_SUBTITLE = new TextKey();

    /**
     * The install principal triple follows the same image, title and subtitle pattern under
     * "runtime.".
     */
    @KeyMeta(name = "delegation.policies.runtime.install.principal.image")
    public static ImageKey INSTALL_PRINCIPAL_IMAGE = new ImageKey();
    @KeyMeta(name = "delegation.policies.runtime.install.principal.title")
    public static TextKey INSTALL_PRINCIPAL_TITLE = new TextKey();
    @KeyMeta(name = "delegation.policies.runtime.install.principal.subtitle")
    public static TextKey INSTALL_PRINCIPAL_SUBTITLE = new TextKey();

    /**
     * From here on, two triples are interleaved: PROPAGATE_PROMOTION_* under
     * "runtime.promote.secondary." and CONTROL_AUTHENTICATION_* under
     * "configuration.control.authentication.". This image key's name uses "promote.secondary", not
     * the word in the field name.
     */
    @KeyMeta(name = "delegation.policies.runtime.promote.secondary.image")
    public static ImageKey PROPAGATE_PROMOTION_IMAGE = new ImageKey();
    /**
     * This key's name sits under the "configuration." stem even though it is declared among the
     * "runtime." triples. Only the string decides which group a key belongs to.
     */
    @KeyMeta(name = "delegation.policies.configuration.control.authentication.image")
    public static ImageKey CONTROL_AUTHENTICATION_IMAGE = new ImageKey();
    @KeyMeta(name = "delegation.policies.runtime.promote.secondary.title")
    public static TextKey PROPAGATE_PROMOTION_TITLE = new TextKey();
    @KeyMeta(name = "delegation.policies.configuration.control.authentication.title")
    public static TextKey CONTROL_AUTHENTICATION_TITLE = new TextKey();
    @KeyMeta(name = "delegation.policies.runtime.promote.secondary.subtitle")
    public static TextKey PROPAGATE_PROMOTION_SUBTITLE = new TextKey();
    @KeyMeta(name = "delegation.policies.configuration.control.authentication.subtitle")
    public static TextKey CONTROL_AUTHENTICATION_SUBTITLE = new TextKey();

    /**
     * The two usage keys use a "usage." stem directly under the prefix, which is separate from the
     * "details.usage.group" key declared earlier.
     */
    @KeyMeta(name = "delegation.policies.usage.no.usage.label")
    public static TextKey USAGE_NO_USAGE_LABEL = new TextKey();
    @KeyMeta(name = "delegation.policies.usage.table.column")
    public static TextKey USAGE_TABLE_COLUMN = new TextKey();

}
