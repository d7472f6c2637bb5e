/*
 * Declares the text and image keys used by the software pack pages. Every constant is a new,
 * argument-free TextKey or ImageKey, and the KeyMeta name on its field is its only distinguishing
 * data. They fall into groups: page title and image, section labels, column headers, package add
 * and remove prompts, per-IDE messages, metrics and license pool labels, the duplicate-pack
 * dialog, and component images.
 */
package com.privavik.pulse.tools.delivery.admin.pages.softwarepack;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.ImageKey;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

public interface SoftwarePackDetailsKeys extends ConsumedKeySet {
    
    /**
     * Interface fields are implicitly public static final, so the explicit modifiers on these
     * constants change nothing.
     */
    @KeyMeta( name = "software.pack.node.label")
    public static final TextKey NODE_LABEL = new TextKey();

    //Page texts
    @KeyMeta( name = "software.pack.page.title")
    public static final TextKey PAGE_TITLE = new TextKey();
    /**
     * An ImageKey, unlike the TextKey constants around it; PAGE_IMAGE is one of three ImageKey
     * constants here.
     */
    @KeyMeta( name = "software.pack.page.image" )
    public static final ImageKey PAGE_IMAGE = new ImageKey();
    @KeyMeta( name = "software.pack.details.packages.label")
    public static final TextKey SOFTWARE_PACK_DETAILS_PACKAGES = new TextKey();
    @KeyMeta( name = "software.pack.details.versions.label")
    public static final TextKey SOFTWARE_PACK_DETAILS_VERSIONS = new TextKey();
    @KeyMeta( name = "software.pack.details.actions.label")
    public static final TextKey SOFTWARE_PACK_DETAILS_ACTIONS = new TextKey();
    @KeyMeta( name = "software.pack.details.metrics.label")
    public static final TextKey SOFTWARE_PACK_DETAILS_METRICS = new TextKey();
    /**
     * Five column header keys follow, for version, tags, packages, installs and recent usage.
     */
    @KeyMeta( name = "software.pack.details.column.header.version")
    public static final TextKey SOFTWARE_PACK_DETAILS_COLUMN_HEADER_VERSION = new TextKey();
    @KeyMeta( name = "software.pack.details.column.header.tags")
    public static final TextKey SOFTWARE_PACK_DETAILS_COLUMN_HEADER_TAGS = new TextKey();
    @KeyMeta( name = "software.pack.details.column.header.packages")
    public static final TextKey SOFTWARE_PACK_DETAILS_COLUMN_HEADER_PACKAGES = new TextKey();
    @KeyMeta( name = "software.pack.details.column.header.installs")
    public static final TextKey SOFTWARE_PACK_DETAILS_COLUMN_HEADER_INSTALLS = new TextKey();
    @KeyMeta( name = "software.pack.details.column.header.recent.usage")
    public static final TextKey SOFTWARE_PACK_DETAILS_COLUMN_HEADER_RECENT_USAGE = new TextKey();
    /**
     * Tooltip keys for adding and removing packages; the remove title and message keys after them
     * serve a removal confirmation.
     */
    @KeyMeta( name = "software.pack.packages.add.tooltip")
    public static final TextKey SOFTWARE_PACK_PACKAGES_ADD_TOOLTIP = new TextKey();
    @KeyMeta( name = "software.pack.packages.remove.tooltip")
    public static final TextKey SOFTWARE_PACK_PACKAGES_REMOVE_TOOLTIP = new TextKey();
    @KeyMeta( name = "software.pack.packages.remove.title")
    public static final TextKey SOFTWARE_PACK_PACKAGES_REMOVE_TITLE = new TextKey();
    @KeyMeta( name = "software.pack.packages.remove.message")
    public static final TextKey SOFTWARE_PACK_PACKAGES_REMOVE_MESSAGE = new TextKey();
    
    /**
     * One message key each for Eclipse, MyEclipse and on-demand packs; the JetBrains message sits
     * at the end of the interface.
     */
    @KeyMeta( name = "software.pack.page.eclipse.message")
    public static final TextKey SOFTWARE_PACK_PAGE_ECLIPSE_MESSAGE = new TextKey();
    @KeyMeta( name = "software.pack.page.myeclipse.message")
    public static final TextKey SOFTWARE_PACK_PAGE_MYECLIPSE_MESSAGE = new TextKey();
    @KeyMeta( name = "software.pack.page.on.demand.message")
    public static final TextKey SOFTWARE_PACK_PAGE_ON_DEMAND_MESSAGE = new TextKey();
    /**
     * The KeyMeta name is spelled "defualt" while the constant says DEFAULT; any lookup by name
     * has to use the spelling in the annotation.
     */
    @KeyMeta( name = "software.pack.page.defualt.title")
    public static final TextKey SOFTWARE_PACK_PAGE_DEFAULT_TITLE = new TextKey();
    
    //Metrics page
    @KeyMeta( name = "software.pack.metrics.user.header")
    public static final TextKey SOFTWARE_PACK_METRICS_USER_HEADER = new TextKey();

    /**
     * User and license headers for the metrics page.
     */
    @KeyMeta( name = "software.pack.metrics.license.header")
    public static final TextKey SOFTWARE_PACK_METRICS_LICENSE_HEADER = new TextKey();

    /**
     * The five keys ending in ".enum" are labels for license pool fields: name, count, start, end
     * and key.
     */
    @KeyMeta( name = "software.pack.license.pool.name.enum")
    public static final TextKey SOFTWARE_PACK_LICENSE_POOL_NAME_ENUM = new TextKey();
    
    @KeyMeta( name = "software.pack.license.pool.count.enum")
    public static final TextKey SOFTWARE_PACK_LICENSE_POOL_COUNT_ENUM = new TextKey();

    @KeyMeta( name = "software.pack.license.pool.start.enum")
    public static final TextKey SOFTWARE_PACK_LICENSE_POOL_START_ENUM = new TextKey();

    @KeyMeta( name = "software.pack.license.pool.end.enum")
    public static final TextKey SOFTWARE_PACK_LICENSE_POOL_END_ENUM = new TextKey();

    @KeyMeta( name = "software.pack.license.pool.key.enum")
    public static final TextKey SOFTWARE_PACK_LICENSE_POOL_KEY_ENUM = new TextKey();

    /**
     * Add and remove action labels for license pools.
     */
    @KeyMeta( name = "software.pack.license.pool.add.action")
    public static final TextKey SOFTWARE_PACK_LICENSE_POOL_ADD_ACTION = new TextKey();

    @KeyMeta( name = "software.pack.license.pool.remove.action")
    public static final TextKey SOFTWARE_PACK_LICENSE_POOL_REMOVE_ACTION = new TextKey();

    /**
     * Only a TextKey; the format text comes from whatever supplies the value for this name.
     */
    @KeyMeta( name = "software.pack.license.pool.start.date.format")
    public static final TextKey SOFTWARE_PACK_LICENSE_POOL_START_DATE_FORMAT = new TextKey();

    @KeyMeta( name = "software.pack.license.pool.license.info")
    public static final TextKey SOFTWARE_PACK_LICENSE_POOL_LICENSE_INFO = new TextKey();

    @KeyMeta( name = "software.pack.license.pool.group.title")
    public static final TextKey SOFTWARE_PACK_LICENSE_POOL_GROUP_TITLE = new TextKey();
    
    @KeyMeta( name = "software.pack.license.metrics.group.title")
    public static final TextKey SOFTWARE_PACK_LICENSE_METRICS_GROUP_TITLE = new TextKey();
    
    @KeyMeta( name = "software.pack.license.metrics.metric.header")
    public static final TextKey SOFTWARE_PACK_LICENSE_METRICS_METRIC_HEADER = new TextKey();

    @KeyMeta( name = "software.pack.license.metrics.details.header")
    public static final TextKey SOFTWARE_PACK_LICENSE_METRICS_DETAILS_HEADER = new TextKey();

    // duplicate pack input dialog
    @KeyMeta( name = "software.pack.duplicate.input.title")
    public static final TextKey SOFTWARE_PACK_DUPLICATE_INPUT_TITLE = new TextKey();

    /**
     * Message keys for the duplicate-pack input dialog and for the duplicate action.
     */
    @KeyMeta( name = "software.pack.duplicate.input.message")
    public static final TextKey SOFTWARE_PACK_DUPLICATE_INPUT_MESSAGE = new TextKey();
    
    @KeyMeta( name = "software.pack.duplicate.action.message")
    public static final TextKey SOFTWARE_PACK_DUPLICATE_ACTION_MESSAGE = new TextKey();
    
    /**
     * These two image keys use the "software.package" prefix, not "software.pack" like every other
     * key here.
     */
    @KeyMeta(name = "software.package.components.on")
    public static final ImageKey SOFTWARE_PACKAGE_COMPONENTS_ON = new ImageKey();
    
    @KeyMeta(name = "software.package.components.off")
    public static final ImageKey SOFTWARE_PACKAGE_COMPONENTS_OFF = new ImageKey();
    
    @KeyMeta( name = "software.pack.page.jetbrains.message")
    public static final TextKey SOFTWARE_PACK_PAGE_JETBRAINS_MESSAGE = new TextKey();
    
    /**
     * Kept separate from the JetBrains message key above, so the text and the link text are looked
     * up under two distinct names.
     */
    @KeyMeta( name = "software.pack.page.jetbrains.message.url")
    public static final TextKey SOFTWARE_PACK_PAGE_JETBRAINS_MESSAGE_URL = new TextKey();
    
}
