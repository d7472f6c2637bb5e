/*
 * Declares a fixed catalogue of text and image keys for the outgoing changes pages. Each key is a
 * TextKey or ImageKey object built with no arguments and linked to a dotted name only by the
 * @KeyMeta annotation on its field. Code that implements this interface, or names its fields
 * directly, reads these constants; no method is declared and nothing is written after
 * initialisation. The fields are created once, when the interface is first initialised, since
 * their values are objects rather than compile-time constants. Every dotted name begins with
 * "outgoing.changes" and then groups keys by tab, details section, commit, environmental policy,
 * marketplace or delegation policy, mostly as title and subtitle pairs.
 */
package com.privavik.pulse.tools.delivery.admin.pages.outgoing;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.ImageKey;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

/**
 * Extending ConsumedKeySet makes every implementing class a ConsumedKeySet as well, so such a
 * class can be passed wherever that type is expected. The interface adds only fields, so
 * implementing it brings no methods to write.
 */
public interface OutgoingChangesKeys extends ConsumedKeySet {

	/**
	 * Java makes every interface field public, static and final, so the explicit modifiers here
	 * and on every later field change nothing. Each field joins one freshly built key object to
	 * the dotted string in the annotation above it, and that string is the only place the key's
	 * external name appears in this file.
	 */
	@KeyMeta(name = "outgoing.changes.node.label")
	public static final TextKey NODE_LABEL = new TextKey();

	/**
	 * The Java name drops the "outgoing.changes" prefix that every dotted name here carries, so
	 * renaming a field leaves its dotted name unchanged, and editing the string does not rename
	 * the field.
	 */
	@KeyMeta(name = "outgoing.changes.page.title")
	public static final TextKey PAGE_TITLE = new TextKey();

	/**
	 * Text and image keys use the same annotation, so only the declared type, TextKey or ImageKey,
	 * tells which kind a field is. Later image names end in "icon", "image48" or "image32" rather
	 * than "image", so a name's ending is not a reliable guide.
	 */
	@KeyMeta(name = "outgoing.changes.commit.page.image")
	public static final ImageKey PAGE_COMMIT_IMAGE = new ImageKey();

	/**
	 * Differs from the commit image key only in its "promote" segment. The two are declared side
	 * by side, but nothing in this file ties them together beyond their shared shape.
	 */
	@KeyMeta(name = "outgoing.changes.promote.page.image")
	public static final ImageKey PAGE_PROMOTE_IMAGE = new ImageKey();

	/**
	 * Starts the keys under "outgoing.changes.tab.local.changes". Only this first one keeps "TAB_"
	 * in its Java name; the following fields use just the "LOCAL_CHANGES_" prefix.
	 */
	@KeyMeta(name = "outgoing.changes.tab.local.changes")
	public static final TextKey TAB_LOCAL_CHANGES = new TextKey();

	/**
	 * A separate key with ".help.tooltip" appended, LOCAL_CHANGES_HELP_TOOLTIP, is declared much
	 * further down. A change to this dotted stem has to be repeated there to keep the pair
	 * aligned.
	 */
	@KeyMeta(name = "outgoing.changes.tab.local.changes.help")
	public static final TextKey LOCAL_CHANGES_HELP = new TextKey();

	/**
	 * The doubled "changes" comes from the tab segment already ending in "changes". The full
	 * string has to stay exactly as written, because a shortened form is a different name.
	 */
	@KeyMeta(name = "outgoing.changes.tab.local.changes.changes.group")
	public static final TextKey LOCAL_CHANGES_CHANGES_GROUP = new TextKey();

	/**
	 * Pairs with the changes group key above, in the same order as the pending promotion tab's
	 * pending and details group keys below.
	 */
	@KeyMeta(name = "outgoing.changes.tab.local.changes.details.group")
	public static final TextKey LOCAL_CHANGES_DETAILS_GROUP = new TextKey();

	/**
	 * A bare "commit" key for this tab. The longer local changes commit title and comment keys are
	 * declared further down, not next to it.
	 */
	@KeyMeta(name = "outgoing.changes.tab.local.changes.commit")
	public static final TextKey LOCAL_CHANGES_COMMIT = new TextKey();

	/**
	 * The dotted name ends in ".revert.button.text", and the Java name keeps only
	 * "REVERT_BUTTON_TEXT" after the tab prefix.
	 */
	@KeyMeta(name = "outgoing.changes.tab.local.changes.revert.button.text")
	public static final TextKey LOCAL_CHANGES_REVERT_BUTTON_TEXT = new TextKey();

	/**
	 * Starts the keys under "outgoing.changes.tab.pending.promotion". This group follows the same
	 * layout as the local changes tab: a help key, then a group key and a details group key.
	 */
	@KeyMeta(name = "outgoing.changes.tab.pending.promotion")
	public static final TextKey TAB_PENDING_PROMOTION = new TextKey();

	/**
	 * Its tooltip counterpart, PENDING_PROMOTION_HELP_TOOLTIP, sits beside the local changes
	 * tooltip near the middle of the file, not here.
	 */
	@KeyMeta(name = "outgoing.changes.tab.pending.promotion.help")
	public static final TextKey PENDING_PROMOTION_HELP = new TextKey();

	/**
	 * The doubled "pending" comes from the tab name "pending.promotion" followed by the group name
	 * "pending.group".
	 */
	@KeyMeta(name = "outgoing.changes.tab.pending.promotion.pending.group")
	public static final TextKey PENDING_PROMOTION_PENDING_GROUP = new TextKey();

	/**
	 * Completes the two group keys of this tab, matching LOCAL_CHANGES_DETAILS_GROUP in its
	 * ending.
	 */
	@KeyMeta(name = "outgoing.changes.tab.pending.promotion.details.group")
	public static final TextKey PENDING_PROMOTION_DETAILS_GROUP = new TextKey();

	/**
	 * The Java prefix changes to "PROMOTE_CHANGES_" from here, while the dotted names stay under
	 * "tab.pending.promotion". A search by Java prefix alone therefore misses the dotted group
	 * these fields belong to.
	 */
	@KeyMeta(name = "outgoing.changes.tab.pending.promotion.commit.title")
	public static final TextKey PROMOTE_CHANGES_COMMIT_TITLE = new TextKey();

	/**
	 * The Java name ends in "COMMIT_MESSAGE", but the dotted name ends in "enter.comment.text".
	 * This matches LOCAL_CHANGES_ENTER_COMMENT_TEXT in the other tab, whose Java and dotted names
	 * agree.
	 */
	@KeyMeta(name = "outgoing.changes.tab.pending.promotion.enter.comment.text")
	public static final TextKey PROMOTE_CHANGES_COMMIT_MESSAGE = new TextKey();

	/**
	 * An image key declared among text keys of the same commit step. Its type, not its position,
	 * marks it as an image.
	 */
	@KeyMeta(name = "outgoing.changes.tab.pending.promotion.commit.build.image")
	public static final ImageKey PROMOTE_CHANGES_COMMIT_BUILD_IMAGE = new ImageKey();

	/**
	 * The "optional" and "must" keys form two pairs. In each pair the second field is named
	 * "_SUBTITLE" in Java, but its dotted name ends in ".message".
	 */
	@KeyMeta(name = "outgoing.changes.tab.pending.promotion.commit.optional.build.installers")
	public static final TextKey PROMOTE_CHANGES_COMMIT_OPTIONAL_BUILD_INSTALLERS = new TextKey();

	@KeyMeta(name = "outgoing.changes.tab.pending.promotion.commit.optional.build.installers.message")
	public static final TextKey PROMOTE_CHANGES_COMMIT_OPTIONAL_BUILD_INSTALLERS_SUBTITLE = new TextKey();

	/**
	 * Mirrors the optional pair above, word for word except "must" in place of "optional". An edit
	 * to one pair's stem usually needs the same edit in the other.
	 */
	@KeyMeta(name = "outgoing.changes.tab.pending.promotion.commit.must.build.installers")
	public static final TextKey PROMOTE_CHANGES_COMMIT_MUST_BUILD_INSTALLERS = new TextKey();

	@KeyMeta(name = "outgoing.changes.tab.pending.promotion.commit.must.build.installers.message")
	public static final TextKey PROMOTE_CHANGES_COMMIT_MUST_BUILD_INSTALLERS_SUBTITLE = new TextKey();

	/**
	 * These five keys leave the "tab.pending.promotion" segment for "promote.principal". Their
	 * Java names take an "OUTGOING_CHANGES_" prefix that the other fields in this file leave out.
	 */
	@KeyMeta(name = "outgoing.changes.promote.principal.build.all.installers")
	public static final TextKey OUTGOING_CHANGES_PROMOTE_PRINCIPAL_BUILD_ALL_INSTALLERS = new TextKey();

	/**
	 * As with the commit installer keys, the "_SUBTITLE" field here points at a dotted name ending
	 * ".message".
	 */
	@KeyMeta(name = "outgoing.changes.promote.principal.build.all.installers.message")
	public static final TextKey OUTGOING_CHANGES_PROMOTE_PRINCIPAL_BUILD_ALL_INSTALLERS_SUBTITLE = new TextKey();

	/**
	 * The dotted name reads "secondary.packages.installers", and the Java name shortens it to
	 * "SECONDARY_INSTALLERS". The message and warning keys below share the same dotted stem.
	 */
	@KeyMeta(name = "outgoing.changes.promote.principal.build.secondary.packages.installers")
	public static final TextKey OUTGOING_CHANGES_PROMOTE_PRINCIPAL_BUILD_SECONDARY_INSTALLERS = new TextKey();

	@KeyMeta(name = "outgoing.changes.promote.principal.build.secondary.packages.installers.message")
	public static final TextKey OUTGOING_CHANGES_PROMOTE_PRINCIPAL_BUILD_SECONDARY_INSTALLERS_SUBTITLE = new TextKey();

	/**
	 * The only key in this stem ending ".warning", so it has no title or subtitle partner of its
	 * own.
	 */
	@KeyMeta(name = "outgoing.changes.promote.principal.build.secondary.packages.installers.warning")
	public static final TextKey OUTGOING_CHANGES_PROMOTE_PRINCIPAL_BUILD_SECONDARY_INSTALLERS_WARNING = new TextKey();

	/**
	 * Returns to "tab.pending.promotion". This key and the four after it all contain "promote".
	 */
	@KeyMeta(name = "outgoing.changes.tab.pending.promotion.promote")
	public static final TextKey PENDING_PROMOTION_PROMOTE = new TextKey();

	/**
	 * A single title serves the three "invalid" keys that follow. Those three have neither their
	 * own title nor a ".message" ending.
	 */
	@KeyMeta(name = "outgoing.changes.tab.pending.promotion.promote.invalid.enablement.title")
	public static final TextKey PENDING_PROMOTION_PROMOTE_INVALID_ENABLEMENT_TITLE = new TextKey();

	/**
	 * The first of three invalid-enablement texts, told apart only by the last segments:
	 * "server.enablement", "too.many.packages" and "pack.enablement".
	 */
	@KeyMeta(name = "outgoing.changes.tab.pending.promotion.promote.invalid.server.enablement")
	public static final TextKey PENDING_PROMOTION_PROMOTE_INVALID_SERVER_ENABLEMENT = new TextKey();

	/**
	 * "too.many.packages" is the only one of the three invalid texts whose dotted name does not
	 * end in "enablement".
	 */
	@KeyMeta(name = "outgoing.changes.tab.pending.promotion.promote.invalid.too.many.packages")
	public static final TextKey PENDING_PROMOTION_PROMOTE_INVALID_TOO_MANY_PACKAGES = new TextKey();

	/**
	 * Completes the three invalid texts under the shared title above.
	 */
	@KeyMeta(name = "outgoing.changes.tab.pending.promotion.promote.invalid.pack.enablement")
	public static final TextKey PENDING_PROMOTION_PROMOTE_INVALID_PACK_ENABLEMENT = new TextKey();

	/**
	 * Starts the "details.delivery.package" keys. A section's icon, title and subtitle are often
	 * declared apart: the branding title and subtitle appear further down as
	 * DETAILS_DELIVERY_PACKAGE_BRANDING_TITLE and DETAILS_DELIVERY_PACKAGE_BRANDING_SUBTITLE.
	 */
	@KeyMeta(name = "outgoing.changes.details.delivery.package.branding.icon")
	public static final ImageKey DETAILS_DELIVERY_PACKAGE_BRANDING_ICON = new ImageKey();

	/**
	 * Icon for the pack requirements section. Its title follows shortly, and its subtitle,
	 * DETAILS_DELIVERY_PACKAGE_PACK_REQUIREMENTS_SUBTITLE, sits much later.
	 */
	@KeyMeta(name = "outgoing.changes.details.delivery.package.pack.requirements.icon")
	public static final ImageKey DETAILS_DELIVERY_PACKAGE_PACK_REQUIREMENTS_ICON = new ImageKey();

	/**
	 * Icon for the pack versions section. Its title and subtitle are likewise split between here
	 * and the later part of this group.
	 */
	@KeyMeta(name = "outgoing.changes.details.delivery.package.pack.versions.icon")
	public static final ImageKey DETAILS_DELIVERY_PACKAGE_PACK_VERSIONS_ICON = new ImageKey();

	/**
	 * The bare title of the delivery package section. Its partner,
	 * DETAILS_DELIVERY_PACKAGE_SUBTITLE, is declared further down.
	 */
	@KeyMeta(name = "outgoing.changes.details.delivery.package.title")
	public static final TextKey DETAILS_DELIVERY_PACKAGE_TITLE = new TextKey();

	@KeyMeta(name = "outgoing.changes.details.delivery.package.branding.title")
	public static final TextKey DETAILS_DELIVERY_PACKAGE_BRANDING_TITLE = new TextKey();

	/**
	 * One of the four titles here whose subtitles appear later under matching names ending
	 * "_SUBTITLE".
	 */
	@KeyMeta(name = "outgoing.changes.details.delivery.package.pack.requirements.title")
	public static final TextKey DETAILS_DELIVERY_PACKAGE_PACK_REQUIREMENTS_TITLE = new TextKey();

	@KeyMeta(name = "outgoing.changes.details.delivery.package.pack.versions.title")
	public static final TextKey DETAILS_DELIVERY_PACKAGE_PACK_VERSIONS_TITLE = new TextKey();

	/**
	 * The policies section has a title and a subtitle
	 * (DETAILS_DELIVERY_PACKAGE_PACK_POLICIES_SUBTITLE, further down), but no icon key among these
	 * fields.
	 */
	@KeyMeta(name = "outgoing.changes.details.delivery.package.pack.policies.title")
	public static final TextKey DETAILS_DELIVERY_PACKAGE_PACK_POLICIES_TITLE = new TextKey();

	/**
	 * The dotted name contains "workspace.tasks", but the Java names for this title and subtitle
	 * stop at "WORKSPACE". The subtitle is declared right after it.
	 */
	@KeyMeta(name = "outgoing.changes.details.delivery.package.pack.workspace.tasks.title")
	public static final TextKey DETAILS_DELIVERY_PACKAGE_PACK_WORKSPACE_TITLE = new TextKey();

	@KeyMeta(name = "outgoing.changes.details.delivery.package.pack.workspace.tasks.subtitle")
	public static final TextKey DETAILS_DELIVERY_PACKAGE_PACK_WORKSPACE_SUBTITLE = new TextKey();

	/**
	 * Unlike branding, the groups section declares its icon, title and subtitle together as one
	 * run of three.
	 */
	@KeyMeta(name = "outgoing.changes.details.delivery.package.groups.icon")
	public static final ImageKey DETAILS_DELIVERY_PACKAGE_GROUPS_ICON = new ImageKey();

	@KeyMeta(name = "outgoing.changes.details.delivery.package.groups.title")
	public static final TextKey DETAILS_DELIVERY_PACKAGE_GROUPS_TITLE = new TextKey();

	@KeyMeta(name = "outgoing.changes.details.delivery.package.groups.subtitle")
	public static final TextKey DETAILS_DELIVERY_PACKAGE_GROUPS_SUBTITLE = new TextKey();

	/**
	 * Marketplace keys under "details.delivery.package" are distinct from the top-level
	 * "outgoing.changes.marketplace" keys further down, even though their Java names look alike.
	 */
	@KeyMeta(name = "outgoing.changes.details.delivery.package.marketplace.icon")
	public static final ImageKey DETAILS_DELIVERY_PACKAGE_MARKETPLACE_ICON = new ImageKey();

	@KeyMeta(name = "outgoing.changes.details.delivery.package.marketplace.title")
	public static final TextKey DETAILS_DELIVERY_PACKAGE_MARKETPLACE_TITLE = new TextKey();

	@KeyMeta(name = "outgoing.changes.details.delivery.package.marketplace.subtitle")
	public static final TextKey DETAILS_DELIVERY_PACKAGE_MARKETPLACE_SUBTITLE = new TextKey();

	/**
	 * Another icon, title and subtitle triple declared together, like groups and marketplace.
	 */
	@KeyMeta(name = "outgoing.changes.details.delivery.package.drag.icon")
	public static final ImageKey DETAILS_DELIVERY_PACKAGE_DRAG_ICON = new ImageKey();

	@KeyMeta(name = "outgoing.changes.details.delivery.package.drag.title")
	public static final TextKey DETAILS_DELIVERY_PACKAGE_DRAG_TITLE = new TextKey();

	@KeyMeta(name = "outgoing.changes.details.delivery.package.drag.subtitle")
	public static final TextKey DETAILS_DELIVERY_PACKAGE_DRAG_SUBTITLE = new TextKey();

	/**
	 * The authentication triple. The delegation policy keys later have their own
	 * "control.authentication" pair under a different prefix.
	 */
	@KeyMeta(name = "outgoing.changes.details.delivery.package.authentication.icon")
	public static final ImageKey DETAILS_DELIVERY_PACKAGE_AUTHENTICATION_ICON = new ImageKey();

	@KeyMeta(name = "outgoing.changes.details.delivery.package.authentication.title")
	public static final TextKey DETAILS_DELIVERY_PACKAGE_AUTHENTICATION_TITLE = new TextKey();

	@KeyMeta(name = "outgoing.changes.details.delivery.package.authentication.subtitle")
	public static final TextKey DETAILS_DELIVERY_PACKAGE_AUTHENTICATION_SUBTITLE = new TextKey();

	/**
	 * The extra software section has a title and subtitle but no icon key.
	 */
	@KeyMeta(name = "outgoing.changes.details.delivery.package.pack.extra.software.title")
	public static final TextKey DETAILS_DELIVERY_PACKAGE_PACK_EXTRA_SOFTWARE_TITLE = new TextKey();

	@KeyMeta(name = "outgoing.changes.details.delivery.package.pack.extra.software.subtitle")
	public static final TextKey DETAILS_DELIVERY_PACKAGE_PACK_EXTRA_SOFTWARE_SUBTITLE = new TextKey();

	/**
	 * The notes triple sits under "pack.notes", so its Java names carry "PACK_" as well.
	 */
	@KeyMeta(name = "outgoing.changes.details.delivery.package.pack.notes.icon")
	public static final ImageKey DETAILS_DELIVERY_PACKAGE_PACK_NOTES_ICON = new ImageKey();

	@KeyMeta(name = "outgoing.changes.details.delivery.package.pack.notes.title")
	public static final TextKey DETAILS_DELIVERY_PACKAGE_PACK_NOTES_TITLE = new TextKey();

	@KeyMeta(name = "outgoing.changes.details.delivery.package.pack.notes.subtitle")
	public static final TextKey DETAILS_DELIVERY_PACKAGE_PACK_NOTES_SUBTITLE = new TextKey();

	/**
	 * Completes the policies pair whose title was declared near the top of this group.
	 */
	@KeyMeta(name = "outgoing.changes.details.delivery.package.pack.policies.subtitle")
	public static final TextKey DETAILS_DELIVERY_PACKAGE_PACK_POLICIES_SUBTITLE = new TextKey();

	/**
	 * Completes DETAILS_DELIVERY_PACKAGE_TITLE; the dotted name is the group prefix followed
	 * directly by ".subtitle".
	 */
	@KeyMeta(name = "outgoing.changes.details.delivery.package.subtitle")
	public static final TextKey DETAILS_DELIVERY_PACKAGE_SUBTITLE = new TextKey();

	/**
	 * Completes the branding section, whose icon and title were declared at the start of this
	 * group.
	 */
	@KeyMeta(name = "outgoing.changes.details.delivery.package.branding.subtitle")
	public static final TextKey DETAILS_DELIVERY_PACKAGE_BRANDING_SUBTITLE = new TextKey();

	/**
	 * A notifications triple declared together. The delegation policy group has a separate
	 * "manage.notifications" pair.
	 */
	@KeyMeta(name = "outgoing.changes.details.delivery.package.notifications.icon")
	public static final ImageKey DETAILS_DELIVERY_PACKAGE_NOTIFICATIONS_ICON = new ImageKey();

	@KeyMeta(name = "outgoing.changes.details.delivery.package.notifications.title")
	public static final TextKey DETAILS_DELIVERY_PACKAGE_NOTIFICATIONS_TITLE = new TextKey();

	@KeyMeta(name = "outgoing.changes.details.delivery.package.notifications.subtitle")
	public static final TextKey DETAILS_DELIVERY_PACKAGE_NOTIFICATIONS_SUBTITLE = new TextKey();

	/**
	 * Completes the pack requirements section begun by its icon and title near the top of this
	 * group.
	 */
	@KeyMeta(name = "outgoing.changes.details.delivery.package.pack.requirements.subtitle")
	public static final TextKey DETAILS_DELIVERY_PACKAGE_PACK_REQUIREMENTS_SUBTITLE = new TextKey();

	/**
	 * Completes the pack versions section in the same way.
	 */
	@KeyMeta(name = "outgoing.changes.details.delivery.package.pack.versions.subtitle")
	public static final TextKey DETAILS_DELIVERY_PACKAGE_PACK_VERSIONS_SUBTITLE = new TextKey();

	/**
	 * Starts the "details.access.policy" keys. "title" appears twice in these dotted names
	 * ("title.subtitle", "title.title"), and the same form recurs for the security and delegation
	 * policy groups.
	 */
	@KeyMeta(name = "outgoing.changes.details.access.policy.title.subtitle")
	public static final TextKey DETAILS_ACCESS_POLICY_TITLE_SUBTITLE = new TextKey();

	@KeyMeta(name = "outgoing.changes.details.access.policy.title.title")
	public static final TextKey DETAILS_ACCESS_POLICY_TITLE_TITLE = new TextKey();

	/**
	 * Security policy package catalog keys are declared here, between access policy keys. Position
	 * in the file does not mark a group; the dotted prefix does.
	 */
	@KeyMeta(name = "outgoing.changes.details.security.policy.package.catalog.enablement.title")
	public static final TextKey DETAILS_SECURITY_POLICY_PACKAGE_CATALOG_ENABLEMENT_TITLE = new TextKey();

	@KeyMeta(name = "outgoing.changes.details.security.policy.package.catalog.enablement.subtitle")
	public static final TextKey DETAILS_SECURITY_POLICY_PACKAGE_CATALOG_ENABLEMENT_SUBTITLE = new TextKey();

	/**
	 * The catalog mode pair, the second of two catalog pairs both under
	 * "security.policy.package.catalog".
	 */
	@KeyMeta(name = "outgoing.changes.details.security.policy.package.catalog.mode.title")
	public static final TextKey DETAILS_SECURITY_POLICY_PACKAGE_CATALOG_MODE_TITLE = new TextKey();

	@KeyMeta(name = "outgoing.changes.details.security.policy.package.catalog.mode.subtitle")
	public static final TextKey DETAILS_SECURITY_POLICY_PACKAGE_CATALOG_MODE_SUBTITLE = new TextKey();

	/**
	 * The Java names leave out "PACKAGE_CATALOG", although the dotted names for this pair contain
	 * "package.catalog.only.featured".
	 */
	@KeyMeta(name = "outgoing.changes.details.security.policy.package.catalog.only.featured.title")
	public static final TextKey DETAILS_SECURITY_POLICY_ONLY_FEATURED_TITLE = new TextKey();

	@KeyMeta(name = "outgoing.changes.details.security.policy.package.catalog.only.featured.subtitle")
	public static final TextKey DETAILS_SECURITY_POLICY_ONLY_FEATURED_SUBTITLE = new TextKey();

	/**
	 * The featured software pair sits under "security.policy.package" without the "catalog"
	 * segment that the three pairs before it share.
	 */
	@KeyMeta(name = "outgoing.changes.details.security.policy.package.featured.software.title")
	public static final TextKey DETAILS_SECURITY_POLICY_PACKAGE_FEATURED_SOFTWARE_TITLE = new TextKey();

	@KeyMeta(name = "outgoing.changes.details.security.policy.package.featured.software.subtitle")
	public static final TextKey DETAILS_SECURITY_POLICY_PACKAGE_FEATURED_SOFTWARE_SUBTITLE = new TextKey();

	/**
	 * "launchpad" is a single segment in the dotted name, while the Java name splits it into
	 * "LAUNCH_PAD". Access policy pairs from here on list the subtitle before the title.
	 */
	@KeyMeta(name = "outgoing.changes.details.access.policy.available.on.launchpad.subtitle")
	public static final TextKey DETAILS_ACCESS_POLICY_AVAILABLE_ON_LAUNCH_PAD_SUBTITLE = new TextKey();

	@KeyMeta(name = "outgoing.changes.details.access.policy.available.on.launchpad.title")
	public static final TextKey DETAILS_ACCESS_POLICY_AVAILABLE_ON_LAUNCH_PAD_TITLE = new TextKey();

	/**
	 * The portal pair follows the same subtitle-then-title order as the launchpad pair.
	 */
	@KeyMeta(name = "outgoing.changes.details.access.policy.available.on.portal.subtitle")
	public static final TextKey DETAILS_ACCESS_POLICY_AVAILABLE_ON_PORTAL_SUBTITLE = new TextKey();

	@KeyMeta(name = "outgoing.changes.details.access.policy.available.on.portal.title")
	public static final TextKey DETAILS_ACCESS_POLICY_AVAILABLE_ON_PORTAL_TITLE = new TextKey();

	/**
	 * The offline and online installer pairs differ only in that one segment.
	 */
	@KeyMeta(name = "outgoing.changes.details.access.policy.offline.installer.subtitle")
	public static final TextKey DETAILS_ACCESS_POLICY_OFFLINE_INSTALLER_SUBTITLE = new TextKey();

	@KeyMeta(name = "outgoing.changes.details.access.policy.offline.installer.title")
	public static final TextKey DETAILS_ACCESS_POLICY_OFFLINE_INSTALLER_TITLE = new TextKey();

	@KeyMeta(name = "outgoing.changes.details.access.policy.online.installer.subtitle")
	public static final TextKey DETAILS_ACCESS_POLICY_ONLINE_INSTALLER_SUBTITLE = new TextKey();

	@KeyMeta(name = "outgoing.changes.details.access.policy.online.installer.title")
	public static final TextKey DETAILS_ACCESS_POLICY_ONLINE_INSTALLER_TITLE = new TextKey();

	/**
	 * The "show.group" and "show.home" pairs share the "show" segment.
	 */
	@KeyMeta(name = "outgoing.changes.details.access.policy.show.group.subtitle")
	public static final TextKey DETAILS_ACCESS_POLICY_SHOW_GROUP_SUBTITLE = new TextKey();

	@KeyMeta(name = "outgoing.changes.details.access.policy.show.group.title")
	public static final TextKey DETAILS_ACCESS_POLICY_SHOW_GROUP_TITLE = new TextKey();

	@KeyMeta(name = "outgoing.changes.details.access.policy.show.home.subtitle")
	public static final TextKey DETAILS_ACCESS_POLICY_SHOW_HOME_SUBTITLE = new TextKey();

	@KeyMeta(name = "outgoing.changes.details.access.policy.show.home.title")
	public static final TextKey DETAILS_ACCESS_POLICY_SHOW_HOME_TITLE = new TextKey();

	/**
	 * The restrict OS title has two subtitle keys: this plain one and a ".changed.subtitle"
	 * variant. Both are declared before the single title they share.
	 */
	@KeyMeta(name = "outgoing.changes.details.access.policy.restrict.os.subtitle")
	public static final TextKey DETAILS_ACCESS_POLICY_RESTRICT_OS_SUBTITLE = new TextKey();

	@KeyMeta(name = "outgoing.changes.details.access.policy.restrict.os.changed.subtitle")
	public static final TextKey DETAILS_ACCESS_POLICY_RESTRICT_OS_CHANGED_SUBTITLE = new TextKey();

	@KeyMeta(name = "outgoing.changes.details.access.policy.restrict.os.title")
	public static final TextKey DETAILS_ACCESS_POLICY_RESTRICT_OS_TITLE = new TextKey();

	/**
	 * The bare security policy pair. "security.policy.title" and the later
	 * "security.policy.title.title" are separate names and must not be merged.
	 */
	@KeyMeta(name = "outgoing.changes.details.security.policy.subtitle")
	public static final TextKey DETAILS_SECURITY_POLICY_SUBTITLE = new TextKey();

	@KeyMeta(name = "outgoing.changes.details.security.policy.title")
	public static final TextKey DETAILS_SECURITY_POLICY_TITLE = new TextKey();

	/**
	 * Starts the keys under "outgoing.changes.commit".
	 */
	@KeyMeta(name = "outgoing.changes.commit.progress.task.name")
	public static final TextKey COMMIT_PROGRESS_TASK_NAME = new TextKey();

	/**
	 * A general failure text. The more specific failure keys that follow each end in ".message" as
	 * well, with the cause in the segments between.
	 */
	@KeyMeta(name = "outgoing.changes.commit.failure.message")
	public static final TextKey COMMIT_FAILURE_MESSAGE = new TextKey();

	/**
	 * Of the three dependency failures, two name the cause ("not.promoted", "outgoing.changes")
	 * and the third marks the dependency as "invalid".
	 */
	@KeyMeta(name = "outgoing.changes.commit.failure.not.promoted.dependency.message")
	public static final TextKey COMMIT_FAILURE_NOT_PROMOTED_DEPENDENCY = new TextKey();

	@KeyMeta(name = "outgoing.changes.commit.failure.outgoing.changes.dependency.message")
	public static final TextKey COMMIT_FAILURE_OUTGOING_CHANGES_DEPENDENCY = new TextKey();

	@KeyMeta(name = "outgoing.changes.commit.failure.invalid.dependency.message")
	public static final TextKey COMMIT_FAILURE_INVALID_DEPENDENCY = new TextKey();

	/**
	 * Two package failures for a missing policy or a missing web address. The "not.web.address"
	 * ending recurs for groups below.
	 */
	@KeyMeta(name = "outgoing.changes.commit.failure.package.not.environmental.policy.message")
	public static final TextKey COMMIT_FAILURE_PACKAGE_NOT_ENVIRONMENTAL_POLICY = new TextKey();

	@KeyMeta(name = "outgoing.changes.commit.failure.package.not.web.address.message")
	public static final TextKey COMMIT_FAILURE_PACKAGE_NOT_WEB_ADDRESS = new TextKey();

	/**
	 * Starts the conflict failures: package name, package short title, group name and group web
	 * address, then three policy name conflicts.
	 */
	@KeyMeta(name = "outgoing.changes.commit.failure.package.name.conflict.message")
	public static final TextKey COMMIT_FAILURE_PACKAGE_NAME_CONFLICT = new TextKey();

	@KeyMeta(name = "outgoing.changes.commit.failure.package.short.title.conflict.message")
	public static final TextKey COMMIT_FAILURE_PACKAGE_SHORT_TITLE_CONFLICT = new TextKey();

	@KeyMeta(name = "outgoing.changes.commit.failure.group.name.conflict.message")
	public static final TextKey COMMIT_FAILURE_GROUP_NAME_CONFLICT = new TextKey();

	/**
	 * A group counterpart of COMMIT_FAILURE_PACKAGE_NOT_WEB_ADDRESS, sharing its
	 * "not.web.address.message" ending.
	 */
	@KeyMeta(name = "outgoing.changes.commit.failure.group.not.web.address.message")
	public static final TextKey COMMIT_FAILURE_GROUP_NOT_WEB_ADDRESS = new TextKey();

	@KeyMeta(name = "outgoing.changes.commit.failure.group.web.address.conflict.message")
	public static final TextKey COMMIT_FAILURE_GROUP_WEB_ADDRESS_CONFLICT = new TextKey();

	@KeyMeta(name = "outgoing.changes.commit.failure.access.policy.name.conflict.message")
	public static final TextKey COMMIT_FAILURE_ACCESS_POLICY_NAME_CONFLICT = new TextKey();

	/**
	 * The Java name reads "ACCESS_SECURITY", but the dotted name is under
	 * "security.policy.name.conflict". Always locate this key by its dotted string.
	 */
	@KeyMeta(name = "outgoing.changes.commit.failure.security.policy.name.conflict.message")
	public static final TextKey COMMIT_FAILURE_ACCESS_SECURITY_NAME_CONFLICT = new TextKey();

	/**
	 * Likewise, the Java name reads "ENVIRONMENTAL_SECURITY", while the dotted name is
	 * "environmental.policy.name.conflict".
	 */
	@KeyMeta(name = "outgoing.changes.commit.failure.environmental.policy.name.conflict.message")
	public static final TextKey COMMIT_FAILURE_ENVIRONMENTAL_SECURITY_NAME_CONFLICT = new TextKey();

	/**
	 * Four deletion failures follow, one each for access policy, security policy, delivery group
	 * and environmental policy.
	 */
	@KeyMeta(name = "outgoing.changes.commit.failure.access.policy.deletion.message")
	public static final TextKey COMMIT_FAILURE_ACCESS_POLICY_DELETION = new TextKey();

	@KeyMeta(name = "outgoing.changes.commit.failure.security.policy.deletion.message")
	public static final TextKey COMMIT_FAILURE_SECURITY_POLICY_DELETION = new TextKey();

	@KeyMeta(name = "outgoing.changes.commit.failure.delivery.group.deletion.message")
	public static final TextKey COMMIT_FAILURE_DELIVERY_GROUP_DELETION = new TextKey();

	@KeyMeta(name = "outgoing.changes.commit.failure.environmental.policy.deletion.message")
	public static final TextKey COMMIT_FAILURE_ENVIRONMENTAL_POLICY_DELETION = new TextKey();

	/**
	 * Five ".item" keys, one per kind of committed object: three policy kinds, delivery group and
	 * marketplace. Unlike the failure keys, they carry no ".message".
	 */
	@KeyMeta(name = "outgoing.changes.commit.access.policy.item")
	public static final TextKey COMMIT_ACCESS_POLICY_ITEM = new TextKey();

	@KeyMeta(name = "outgoing.changes.commit.security.policy.item")
	public static final TextKey COMMIT_SECURITY_POLICY_ITEM = new TextKey();

	@KeyMeta(name = "outgoing.changes.commit.environmental.policy.item")
	public static final TextKey COMMIT_ENVIRONMENTAL_POLICY_ITEM = new TextKey();

	@KeyMeta(name = "outgoing.changes.commit.delivery.group.item")
	public static final TextKey COMMIT_DELIVERY_GROUP_ITEM = new TextKey();

	@KeyMeta(name = "outgoing.changes.commit.marketplace.item")
	public static final TextKey COMMIT_MARKETPLACE_ITEM = new TextKey();

	/**
	 * Tooltip keys for both tabs' help texts are declared here, away from LOCAL_CHANGES_HELP and
	 * PENDING_PROMOTION_HELP.
	 */
	@KeyMeta(name = "outgoing.changes.tab.local.changes.help.tooltip")
	public static final TextKey LOCAL_CHANGES_HELP_TOOLTIP = new TextKey();

	@KeyMeta(name = "outgoing.changes.tab.pending.promotion.help.tooltip")
	public static final TextKey PENDING_PROMOTION_HELP_TOOLTIP = new TextKey();

	/**
	 * A single title with no subtitle partner.
	 */
	@KeyMeta(name = "outgoing.changes.details.no.selection.title")
	public static final TextKey DETAILS_NO_SELECTION_TITLE = new TextKey();

	/**
	 * Each tab has a selected object message and a review message. The local changes tab declares
	 * the selected object message first, and the pending promotion tab declares the review message
	 * first.
	 */
	@KeyMeta(name = "outgoing.changes.tab.local.changes.selected.object.message")
	public static final TextKey LOCAL_CHANGES_SELECTED_OBJECT_MESSAGE = new TextKey();

	@KeyMeta(name = "outgoing.changes.tab.local.changes.review.message")
	public static final TextKey LOCAL_CHANGES_REVIEW_MESSAGE = new TextKey();

	@KeyMeta(name = "outgoing.changes.tab.pending.promotion.review.message")
	public static final TextKey PENDING_PROMOTION_REVIEW_MESSAGE = new TextKey();

	@KeyMeta(name = "outgoing.changes.tab.pending.promotion.selected.object.message")
	public static final TextKey PENDING_PROMOTION_SELECTED_OBJECT_MESSAGE = new TextKey();

	/**
	 * The local changes comment keys: a provide-comment message, a commit title and an
	 * enter-comment text, in that order.
	 */
	@KeyMeta(name = "outgoing.changes.tab.local.changes.provide.comment.message")
	public static final TextKey LOCAL_CHANGES_PROVIDE_COMMENT_MESSAGE = new TextKey();

	/**
	 * Corresponds to PROMOTE_CHANGES_COMMIT_TITLE in the pending promotion tab, but under the
	 * "LOCAL_CHANGES_" prefix.
	 */
	@KeyMeta(name = "outgoing.changes.tab.local.changes.commit.title")
	public static final TextKey LOCAL_CHANGES_COMMIT_TITLE = new TextKey();

	@KeyMeta(name = "outgoing.changes.tab.local.changes.enter.comment.text")
	public static final TextKey LOCAL_CHANGES_ENTER_COMMENT_TEXT = new TextKey();

	/**
	 * The revert keys run from here to the end of this tab's block: confirm title and message, a
	 * progress title, success title and message, error title and message, then two specific
	 * errors.
	 */
	@KeyMeta(name = "outgoing.changes.tab.local.changes.confirm.revert.title")
	public static final TextKey LOCAL_CHANGES_CONFIRM_REVERT_TITLE = new TextKey();

	@KeyMeta(name = "outgoing.changes.tab.local.changes.confirm.revert.message")
	public static final TextKey LOCAL_CHANGES_CONFIRM_REVERT_MESSAGE = new TextKey();

	@KeyMeta(name = "outgoing.changes.tab.local.changes.revert.progress.title")
	public static final TextKey LOCAL_CHANGES_REVERT_PROGRESS_TITLE = new TextKey();

	@KeyMeta(name = "outgoing.changes.tab.local.changes.revert.success.title")
	public static final TextKey LOCAL_CHANGES_REVERT_SUCCESS_TITLE = new TextKey();

	@KeyMeta(name = "outgoing.changes.tab.local.changes.revert.success.message")
	public static final TextKey LOCAL_CHANGES_REVERT_SUCCESS_MESSAGE = new TextKey();

	@KeyMeta(name = "outgoing.changes.tab.local.changes.revert.error.title")
	public static final TextKey LOCAL_CHANGES_REVERT_ERROR_TITLE = new TextKey();

	@KeyMeta(name = "outgoing.changes.tab.local.changes.revert.error.message")
	public static final TextKey LOCAL_CHANGES_REVERT_ERROR_MESSAGE = new TextKey();

	/**
	 * The two specific revert failures end in ".error" rather than ".message", so a search for
	 * "revert.error" also finds the general error title and message above.
	 */
	@KeyMeta(name = "outgoing.changes.tab.local.changes.revert.policy.deleted.error")
	public static final TextKey LOCAL_CHANGES_REVERT_POLICY_DELETED_ERROR = new TextKey();

	@KeyMeta(name = "outgoing.changes.tab.local.changes.revert.system.config.error")
	public static final TextKey LOCAL_CHANGES_REVERT_SYSTEM_CONFIG_ERROR = new TextKey();

	/**
	 * Another "title.subtitle" and "title.title" pair, matching the access policy pattern but
	 * under "security.policy".
	 */
	@KeyMeta(name = "outgoing.changes.details.security.policy.title.subtitle")
	public static final TextKey DETAILS_SECURITY_POLICY_TITLE_SUBTITLE = new TextKey();

	@KeyMeta(name = "outgoing.changes.details.security.policy.title.title")
	public static final TextKey DETAILS_SECURITY_POLICY_TITLE_TITLE = new TextKey();

	/**
	 * The remaining security policy pairs from here on list the title before the subtitle.
	 */
	@KeyMeta(name = "outgoing.changes.details.security.policy.on.expiration.title")
	public static final TextKey DETAILS_SECURITY_POLICY_ON_EXPIRATION_TITLE = new TextKey();

	@KeyMeta(name = "outgoing.changes.details.security.policy.on.expiration.subtitle")
	public static final TextKey DETAILS_SECURITY_POLICY_ON_EXPIRATION_SUBTITLE = new TextKey();

	@KeyMeta(name = "outgoing.changes.details.security.policy.user.changes.title")
	public static final TextKey DETAILS_SECURITY_POLICY_USER_CHANGES_TITLE = new TextKey();

	@KeyMeta(name = "outgoing.changes.details.security.policy.user.changes.subtitle")
	public static final TextKey DETAILS_SECURITY_POLICY_USER_CHANGES_SUBTITLE = new TextKey();

	/**
	 * The stems differ: the title uses "advanced.updates.change.title" and the subtitle
	 * "advanced.updates.changes.subtitle". A rename by shared stem would miss one of the two.
	 */
	@KeyMeta(name = "outgoing.changes.details.security.policy.advanced.updates.change.title")
	public static final TextKey DETAILS_SECURITY_POLICY_ADVANCED_UPDATES_CHANGE_TITLE = new TextKey();

	@KeyMeta(name = "outgoing.changes.details.security.policy.advanced.updates.changes.subtitle")
	public static final TextKey DETAILS_SECURITY_POLICY_ADVANCED_UPDATES_CHANGES_SUBTITLE = new TextKey();

	/**
	 * Allowed sites, delayed updates and non-secure follow as three more ordered pairs.
	 */
	@KeyMeta(name = "outgoing.changes.details.security.policy.allowed.sites.title")
	public static final TextKey DETAILS_SECURITY_POLICY_ALLOWED_SITES_TITLE = new TextKey();

	@KeyMeta(name = "outgoing.changes.details.security.policy.allowed.sites.subtitle")
	public static final TextKey DETAILS_SECURITY_POLICY_ALLOWED_SITES_SUBTITLE = new TextKey();

	@KeyMeta(name = "outgoing.changes.details.security.policy.delayed.updates.title")
	public static final TextKey DETAILS_SECURITY_POLICY_DELAYED_UPDATES_TITLE = new TextKey();

	@KeyMeta(name = "outgoing.changes.details.security.policy.delayed.updates.subtitle")
	public static final TextKey DETAILS_SECURITY_POLICY_DELAYED_UPDATES_SUBTITLE = new TextKey();

	@KeyMeta(name = "outgoing.changes.details.security.policy.non.secure.title")
	public static final TextKey DETAILS_SECURITY_POLICY_NON_SECURE_TITLE = new TextKey();

	@KeyMeta(name = "outgoing.changes.details.security.policy.non.secure.subtitle")
	public static final TextKey DETAILS_SECURITY_POLICY_NON_SECURE_SUBTITLE = new TextKey();

	/**
	 * Item deleted has a title, a subtitle and an image. The image's dotted name ends in
	 * "image48", and that suffix is part of the name.
	 */
	@KeyMeta(name = "outgoing.changes.details.item.deleted.title")
	public static final TextKey DETAILS_ITEM_DELETED_TITLE = new TextKey();

	@KeyMeta(name = "outgoing.changes.details.item.deleted.subtitle")
	public static final TextKey DETAILS_ITEM_DELETED_SUBTITLE = new TextKey();

	@KeyMeta(name = "outgoing.changes.details.item.deleted.image48")
	public static final ImageKey DETAILS_ITEM_DELETED_IMAGE = new ImageKey();

	/**
	 * Starts the "environmental.policy" keys. The software and workspace images come first; the
	 * software title and subtitle appear later as ENVIRONMENTAL_SOFTWARE_TITLE and
	 * ENVIRONMENTAL_SOFTWARE_SUBTITLE.
	 */
	@KeyMeta(name = "outgoing.changes.environmental.policy.software.image48")
	public static final ImageKey ENVIRONMENTAL_SOFTWARE_IMAGE = new ImageKey();

	/**
	 * The workspace image has no title or subtitle key in this group.
	 */
	@KeyMeta(name = "outgoing.changes.environmental.policy.workspace.image48")
	public static final ImageKey ENVIRONMENTAL_WORKSPACE_IMAGE = new ImageKey();

	/**
	 * A title, subtitle and "image48" triple declared together.
	 */
	@KeyMeta(name = "outgoing.changes.environmental.policy.launching.title")
	public static final TextKey ENVIRONMENTAL_LAUNCHING_TITLE = new TextKey();

	@KeyMeta(name = "outgoing.changes.environmental.policy.launching.subtitle")
	public static final TextKey ENVIRONMENTAL_LAUNCHING_SUBTITLE = new TextKey();

	@KeyMeta(name = "outgoing.changes.environmental.policy.launching.image48")
	public static final ImageKey ENVIRONMENTAL_LAUNCHING_IMAGE = new ImageKey();

	/**
	 * The properties triple, in the same order as the launching triple.
	 */
	@KeyMeta(name = "outgoing.changes.environmental.policy.properties.title")
	public static final TextKey ENVIRONMENTAL_PROPERTIES_TITLE = new TextKey();

	@KeyMeta(name = "outgoing.changes.environmental.policy.properties.subtitle")
	public static final TextKey ENVIRONMENTAL_PROPERTIES_SUBTITLE = new TextKey();

	@KeyMeta(name = "outgoing.changes.environmental.policy.properties.image48")
	public static final ImageKey ENVIRONMENTAL_PROPERTIES_IMAGE = new ImageKey();

	/**
	 * Completes the software section whose image was the first key of this group.
	 */
	@KeyMeta(name = "outgoing.changes.environmental.policy.software.title")
	public static final TextKey ENVIRONMENTAL_SOFTWARE_TITLE = new TextKey();

	@KeyMeta(name = "outgoing.changes.environmental.policy.software.subtitle")
	public static final TextKey ENVIRONMENTAL_SOFTWARE_SUBTITLE = new TextKey();

	/**
	 * Starts the top-level "outgoing.changes.marketplace" keys: four title and subtitle pairs with
	 * no image keys.
	 */
	@KeyMeta(name = "outgoing.changes.marketplace.branding.title")
	public static final TextKey MARKETPLACE_BRANDING_TITLE = new TextKey();

	@KeyMeta(name = "outgoing.changes.marketplace.branding.subtitle")
	public static final TextKey MARKETPLACE_BRANDING_SUBTITLE = new TextKey();

	/**
	 * "included.marketplaces" repeats "marketplace" inside a name that already starts with
	 * "marketplace"; the full string has to be kept as written.
	 */
	@KeyMeta(name = "outgoing.changes.marketplace.included.marketplaces.title")
	public static final TextKey MARKETPLACE_INCLUDED_MARKETPLACES_TITLE = new TextKey();

	@KeyMeta(name = "outgoing.changes.marketplace.included.marketplaces.subtitle")
	public static final TextKey MARKETPLACE_INCLUDED_MARKETPLACES_SUBTITLE = new TextKey();

	/**
	 * The unmanaged IDEs pair.
	 */
	@KeyMeta(name = "outgoing.changes.marketplace.unmanaged.ides.title")
	public static final TextKey MARKETPLACE_UNMANAGED_IDES_TITLE = new TextKey();

	@KeyMeta(name = "outgoing.changes.marketplace.unmanaged.ides.subtitle")
	public static final TextKey MARKETPLACE_UNMANAGED_IDES_SUBTITLE = new TextKey();

	/**
	 * The last marketplace pair.
	 */
	@KeyMeta(name = "outgoing.changes.marketplace.catalog.title")
	public static final TextKey MARKETPLACE_CATALOG_TITLE = new TextKey();

	@KeyMeta(name = "outgoing.changes.marketplace.catalog.subtitle")
	public static final TextKey MARKETPLACE_CATALOG_SUBTITLE = new TextKey();

	/**
	 * Returns to "details.delivery.package" for a components triple declared together.
	 */
	@KeyMeta(name = "outgoing.changes.details.delivery.package.components.icon")
	public static final ImageKey DETAILS_DELIVERY_PACKAGE_COMPONENTS_ICON = new ImageKey();

	@KeyMeta(name = "outgoing.changes.details.delivery.package.components.title")
	public static final TextKey DETAILS_DELIVERY_PACKAGE_COMPONENTS_TITLE = new TextKey();

	@KeyMeta(name = "outgoing.changes.details.delivery.package.components.subtitle")
	public static final TextKey DETAILS_DELIVERY_PACKAGE_COMPONENTS_SUBTITLE = new TextKey();

	/**
	 * A lone image key under "push.notifications", outside any other group. Its dotted name ends
	 * in "image32".
	 */
	@KeyMeta(name = "outgoing.changes.push.notifications.live.image32")
	public static final ImageKey PUSH_NOTIFICATIONS_LIVE_IMAGE = new ImageKey();

	/**
	 * Back under "details.security.policy". These pairs list the title before the subtitle.
	 */
	@KeyMeta(name = "outgoing.changes.details.security.policy.end.user.change.base.lineup.title")
	public static final TextKey DETAILS_SECURITY_POLICY_END_USER_CHANGE_BASE_LINEUP_TITLE = new TextKey();

	@KeyMeta(name = "outgoing.changes.details.security.policy.end.user.change.base.lineup.subtitle")
	public static final TextKey DETAILS_SECURITY_POLICY_END_USER_CHANGE_BASE_LINEUP_SUBTITLE = new TextKey();

	/**
	 * Another "end.user" pair, differing from the one above in its "from.dropins" segment.
	 */
	@KeyMeta(name = "outgoing.changes.details.security.policy.end.user.from.dropins.title")
	public static final TextKey DETAILS_SECURITY_POLICY_END_USER_FROM_DROPINS_TITLE = new TextKey();

	@KeyMeta(name = "outgoing.changes.details.security.policy.end.user.from.dropins.subtitle")
	public static final TextKey DETAILS_SECURITY_POLICY_END_USER_FROM_DROPINS_SUBTITLE = new TextKey();

	/**
	 * The update check pair.
	 */
	@KeyMeta(name = "outgoing.changes.details.security.policy.update.check.title")
	public static final TextKey DETAILS_SECURITY_POLICY_UPDATE_CHECK_TITLE = new TextKey();

	@KeyMeta(name = "outgoing.changes.details.security.policy.update.check.subtitle")
	public static final TextKey DETAILS_SECURITY_POLICY_UPDATE_CHECK_SUBTITLE = new TextKey();

	/**
	 * "uptodate" is a single segment in both the dotted and Java names.
	 */
	@KeyMeta(name = "outgoing.changes.details.security.policy.force.uptodate.title")
	public static final TextKey DETAILS_SECURITY_POLICY_FORCE_UPTODATE_TITLE = new TextKey();

	@KeyMeta(name = "outgoing.changes.details.security.policy.force.uptodate.subtitle")
	public static final TextKey DETAILS_SECURITY_POLICY_FORCE_UPTODATE_SUBTITLE = new TextKey();

	/**
	 * The force restart pair.
	 */
	@KeyMeta(name = "outgoing.changes.details.security.policy.force.restart.title")
	public static final TextKey DETAILS_SECURITY_POLICY_FORCE_RESTART_TITLE = new TextKey();

	@KeyMeta(name = "outgoing.changes.details.security.policy.force.restart.subtitle")
	public static final TextKey DETAILS_SECURITY_POLICY_FORCE_RESTART_SUBTITLE = new TextKey();

	/**
	 * The enable support pair.
	 */
	@KeyMeta(name = "outgoing.changes.details.security.policy.enable.support.title")
	public static final TextKey DETAILS_SECURITY_POLICY_ENABLE_SUPPORT_TITLE = new TextKey();

	@KeyMeta(name = "outgoing.changes.details.security.policy.enable.support.subtitle")
	public static final TextKey DETAILS_SECURITY_POLICY_ENABLE_SUPPORT_SUBTITLE = new TextKey();

	/**
	 * The pack title and subtitle are split by the license pair between them.
	 */
	@KeyMeta(name = "outgoing.changes.details.delivery.package.pack.title")
	public static final TextKey DETAILS_DELIVERY_PACKAGE_PACK_TITLE = new TextKey();

	/**
	 * The license pair lists the subtitle before the title.
	 */
	@KeyMeta(name = "outgoing.changes.details.delivery.package.license.subtitle")
	public static final TextKey DETAILS_DELIVERY_PACKAGE_LICENSE_SUBTITLE = new TextKey();

	@KeyMeta(name = "outgoing.changes.details.delivery.package.license.title")
	public static final TextKey DETAILS_DELIVERY_PACKAGE_LICENSE_TITLE = new TextKey();

	@KeyMeta(name = "outgoing.changes.details.delivery.package.pack.subtitle")
	public static final TextKey DETAILS_DELIVERY_PACKAGE_PACK_SUBTITLE = new TextKey();

	/**
	 * The RCP pair, in title then subtitle order.
	 */
	@KeyMeta(name = "outgoing.changes.details.delivery.package.rcp.title")
	public static final TextKey DETAILS_DELIVERY_PACKAGE_RCP_TITLE = new TextKey();

	@KeyMeta(name = "outgoing.changes.details.delivery.package.rcp.subtitle")
	public static final TextKey DETAILS_DELIVERY_PACKAGE_RCP_SUBTITLE = new TextKey();

	/**
	 * A delegation icon, title and subtitle under "details.delivery.package". The Java names of
	 * the title and subtitle add "PACK_", although the dotted name has no "pack" segment.
	 */
	@KeyMeta(name = "outgoing.changes.details.delivery.package.delegation.icon")
	public static final ImageKey DETAILS_DELIVERY_PACKAGE_DELEGATION_ICON = new ImageKey();

	@KeyMeta(name = "outgoing.changes.details.delivery.package.delegation.title")
	public static final TextKey DETAILS_DELIVERY_PACKAGE_PACK_DELEGATION_TITLE = new TextKey();

	@KeyMeta(name = "outgoing.changes.details.delivery.package.delegation.subtitle")
	public static final TextKey DETAILS_DELIVERY_PACKAGE_PACK_DELEGATION_SUBTITLE = new TextKey();

	/**
	 * Starts the "details.delegation.policy" keys, again with the "title.subtitle" and
	 * "title.title" form.
	 */
	@KeyMeta(name = "outgoing.changes.details.delegation.policy.title.subtitle")
	public static final TextKey DETAILS_DELEGATION_POLICY_TITLE_SUBTITLE = new TextKey();

	@KeyMeta(name = "outgoing.changes.details.delegation.policy.title.title")
	public static final TextKey DETAILS_DELEGATION_POLICY_TITLE_TITLE = new TextKey();

	/**
	 * The control authentication pair, in title then subtitle order.
	 */
	@KeyMeta(name = "outgoing.changes.details.delegation.policy.control.authentication.title")
	public static final TextKey DETAILS_DELEGATION_POLICY_CONTROL_AUTHENTICATIION_TITLE = new TextKey();

	@KeyMeta(name = "outgoing.changes.details.delegation.policy.control.authentication.subtitle")
	public static final TextKey DETAILS_DELEGATION_POLICY_CONTROL_AUTHENTICATIION_SUBTITLE = new TextKey();

	/**
	 * From here to the end of the file, each pair lists the subtitle before the title.
	 */
	@KeyMeta(name = "outgoing.changes.details.delegation.policy.manage.branding.subtitle")
	public static final TextKey DETAILS_DELEGATION_POLICY_MANAGE_BRANDING_SUBTITLE = new TextKey();

	@KeyMeta(name = "outgoing.changes.details.delegation.policy.manage.branding.title")
	public static final TextKey DETAILS_DELEGATION_POLICY_MANAGE_BRANDING_TITLE = new TextKey();

	/**
	 * The group assignment pair.
	 */
	@KeyMeta(name = "outgoing.changes.details.delegation.policy.manage.group.assignment.subtitle")
	public static final TextKey DETAILS_DELEGATION_POLICY_MANAGE_GROUP_ASSIGNMENT_SUBTITLE = new TextKey();

	@KeyMeta(name = "outgoing.changes.details.delegation.policy.manage.group.assignment.title")
	public static final TextKey DETAILS_DELEGATION_POLICY_MANAGE_GROUP_ASSIGNMENT_TITLE = new TextKey();

	/**
	 * The install primary package pair.
	 */
	@KeyMeta(name = "outgoing.changes.details.delegation.policy.manage.install.primary.package.subtitle")
	public static final TextKey DETAILS_DELEGATION_POLICY_MANAGE_INSTALL_PRIMARY_PACKAGE_SUBTITLE = new TextKey();

	@KeyMeta(name = "outgoing.changes.details.delegation.policy.manage.install.primary.package.title")
	public static final TextKey DETAILS_DELEGATION_POLICY_MANAGE_INSTALL_PRIMARY_PACKAGE_TITLE = new TextKey();

	/**
	 * The notifications pair.
	 */
	@KeyMeta(name = "outgoing.changes.details.delegation.policy.manage.notifications.subtitle")
	public static final TextKey DETAILS_DELEGATION_POLICY_MANAGE_NOTIFICATIONS_SUBTITLE = new TextKey();

	@KeyMeta(name = "outgoing.changes.details.delegation.policy.manage.notifications.title")
	public static final TextKey DETAILS_DELEGATION_POLICY_MANAGE_NOTIFICATIONS_TITLE = new TextKey();

	/**
	 * The dotted name reads "manage.package.promote", while the Java name reads
	 * "MANAGE_PROMOTE_PACKAGE". The word order differs, so search by the dotted string.
	 */
	@KeyMeta(name = "outgoing.changes.details.delegation.policy.manage.package.promote.subtitle")
	public static final TextKey DETAILS_DELEGATION_POLICY_MANAGE_PROMOTE_PACKAGE_SUBTITLE = new TextKey();

	@KeyMeta(name = "outgoing.changes.details.delegation.policy.manage.package.promote.title")
	public static final TextKey DETAILS_DELEGATION_POLICY_MANAGE_PROMOTE_PACKAGE_TITLE = new TextKey();

	/**
	 * Here the dotted order "promote.secondary.package" matches the Java name.
	 */
	@KeyMeta(name = "outgoing.changes.details.delegation.policy.manage.promote.secondary.package.subtitle")
	public static final TextKey DETAILS_DELEGATION_POLICY_MANAGE_PROMOTE_SECONDARY_PACKAGE_SUBTITLE = new TextKey();

	@KeyMeta(name = "outgoing.changes.details.delegation.policy.manage.promote.secondary.package.title")
	public static final TextKey DETAILS_DELEGATION_POLICY_MANAGE_PROMOTE_SECONDARY_PACKAGE_TITLE = new TextKey();

	/**
	 * The relink secondary pair.
	 */
	@KeyMeta(name = "outgoing.changes.details.delegation.policy.manage.relink.secondary.subtitle")
	public static final TextKey DETAILS_DELEGATION_POLICY_MANAGE_RELINK_SECONDARY_SUBTITLE = new TextKey();

	@KeyMeta(name = "outgoing.changes.details.delegation.policy.manage.relink.secondary.title")
	public static final TextKey DETAILS_DELEGATION_POLICY_MANAGE_RELINK_SECONDARY_TITLE = new TextKey();

	/**
	 * The snapshots pair.
	 */
	@KeyMeta(name = "outgoing.changes.details.delegation.policy.manage.snapshots.subtitle")
	public static final TextKey DETAILS_DELEGATION_POLICY_MANAGE_SNAPSHOTS_SUBTITLE = new TextKey();

	@KeyMeta(name = "outgoing.changes.details.delegation.policy.manage.snapshots.title")
	public static final TextKey DETAILS_DELEGATION_POLICY_MANAGE_SNAPSHOTS_TITLE = new TextKey();

	/**
	 * The software pair.
	 */
	@KeyMeta(name = "outgoing.changes.details.delegation.policy.manage.software.subtitle")
	public static final TextKey DETAILS_DELEGATION_POLICY_MANAGE_SOFTWARE_SUBTITLE = new TextKey();

	@KeyMeta(name = "outgoing.changes.details.delegation.policy.manage.software.title")
	public static final TextKey DETAILS_DELEGATION_POLICY_MANAGE_SOFTWARE_TITLE = new TextKey();

	/**
	 * The workspace tasks pair is the last declared. Its Java names keep "TASKS", unlike the
	 * delivery package workspace keys.
	 */
	@KeyMeta(name = "outgoing.changes.details.delegation.policy.manage.workspace.tasks.subtitle")
	public static final TextKey DETAILS_DELEGATION_POLICY_MANAGE_WORKSPACE_TASKS_SUBTITLE = new TextKey();

	@KeyMeta(name = "outgoing.changes.details.delegation.policy.manage.workspace.tasks.title")
	public static final TextKey DETAILS_DELEGATION_POLICY_MANAGE_WORKSPACE_TASKS_TITLE = new TextKey();
}
