package com.privavik.pulse.tools.delivery.admin.pages.system;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.ImageKey;
import com.privavik.pulse.installer.annotation.IntegerKey;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

/**
 * Keys of "System" subpages.
 */
public interface SystemKeys extends ConsumedKeySet {

    /**
     * Describes the node in the details view.
     */
    @KeyMeta(name = "system.node.label")
    public static final TextKey NODE_LABEL = new TextKey();

    /**
     * Title of the "System" page.
     */
    @KeyMeta(name = "system.page.title")
    public static final TextKey PAGE_TITLE = new TextKey();

    /**
     * Inserted before sections. Contains some text that describes purpose of this section.
     */
    @KeyMeta(name = "system.page.message")
    public static final TextKey PAGE_MESSAGE = new TextKey();

    /**
     * Icon of "System" page.
     */
    @KeyMeta(name = "system.page.image")
    public static final ImageKey PAGE_IMAGE = new ImageKey();

    /**
     * Image of "System" tab.
     */
    @KeyMeta(name = "system.page.tab.system")
    public static final ImageKey SYSTEM_TAB_IMAGE = new ImageKey();

    /**
     * Image of "Users" tab.
     */
    @KeyMeta(name = "system.page.tab.users")
    public static final ImageKey USERS_TAB_IMAGE = new ImageKey();

    /**
     * Image of "System Administrator" section within "Users" tab.
     */
    @KeyMeta(name = "system.page.section.users.system.admin")
    public static final ImageKey SYSTEM_ADMIN_IMAGE = new ImageKey();

    /**
     * Image of "Group Administrator" section within "Users" tab.
     */
    @KeyMeta(name = "system.page.section.users.group.admin")
    public static final ImageKey GROUP_ADMIN_IMAGE = new ImageKey();

    /**
     * Label of Administrators section within System tab.
     */
    @KeyMeta(name = "system.page.section.administrators")
    public static final TextKey ADMINS_SECTION = new TextKey();

    /**
     * Image of a single administrator.
     */
    @KeyMeta(name = "system.page.section.administrators.admin.image")
    public static final ImageKey ADMINISTRATOR_IMAGE = new ImageKey();

    /**
     * Header of the ID column.
     */
    @KeyMeta(name = "system.page.section.administrators.header.id")
    public static final TextKey ADMINISTRATORS_HEADER_ID = new TextKey();

    /**
     * Header of the creation time column.
     */
    @KeyMeta(name = "system.page.section.administrators.header.created.on")
    public static final TextKey ADMINISTRATORS_HEADER_CREATED_ON = new TextKey();

    /**
     * Icon of the change password action.
     */
    @KeyMeta(name = "system.page.section.administrators.change.password.image")
    public static final ImageKey ADMINISTRATORS_CHANGE_PASSWORD_IMAGE = new ImageKey();

    /**
     * Label of the change password action.
     */
    @KeyMeta(name = "system.page.section.administrators.change.password")
    public static final TextKey ADMINISTRATORS_CHANGE_PASSWORD = new TextKey();

    /**
     * Label above the change password input. It explains what this does.
     */
    @KeyMeta(name = "system.page.section.administrators.change.password.message")
    public static final TextKey ADMINISTRATORS_CHANGE_PASSWORD_MESSAGE = new TextKey();

    /**
     * Label of the new password field, often just "Password"
     */
    @KeyMeta(name = "system.page.section.administrators.change.password.password")
    public static final TextKey ADMINISTRATORS_CHANGE_PASSWORD_PASSWORD = new TextKey();

    /**
     * Label of the new password confirmation field, often just "Confirm password".
     */
    @KeyMeta(name = "system.page.section.administrators.change.password.password.confirm")
    public static final TextKey ADMINISTRATORS_CHANGE_PASSWORD_PASSWORD_CONFIRM = new TextKey();

    /**
     * Label of the change password button.
     */
    @KeyMeta(name = "system.page.section.administrators.change.password.change")
    public static final TextKey ADMINISTRATORS_CHANGE_PASSWORD_CHANGE_LABEL = new TextKey();

    /**
     * Title of error message when passwords don't match
     */
    @KeyMeta(name = "system.page.section.administrators.change.password.error.title")
    public static final TextKey ADMINISTRATORS_CHANGE_PASSWORD_ERROR_TITLE = new TextKey();

    /**
     * Close button of error message when passwords don't match
     */
    @KeyMeta(name = "system.page.section.administrators.change.password.error.close")
    public static final TextKey ADMINISTRATORS_CHANGE_PASSWORD_ERROR_CLOSE = new TextKey();

    /**
     * Label of the user deletion action
     */
    @KeyMeta(name = "system.page.section.administrators.remove.admin")
    public static final TextKey ADMINISTRATORS_REMOVE_ADMIN = new TextKey();

    /**
     * Title of the confirmation for deleting a user
     */
    @KeyMeta(name = "system.page.section.administrators.remove.admin.confirm.title")
    public static final TextKey ADMINISTRATORS_REMOVE_ADMIN_CONFIRM_TITLE = new TextKey();

    /**
     * Message of the confirmation for deleting a user.
     */
    @KeyMeta(name = "system.page.section.administrators.remove.admin.confirm.message")
    public static final TextKey ADMINISTRATORS_REMOVE_ADMIN_CONFIRM_MESSAGE = new TextKey();

    /**
     * Title of the error message when removing a user.
     */
    @KeyMeta(name = "system.page.section.administrators.remove.admin.error.title")
    public static final TextKey ADMINISTRATORS_REMOVE_ADMIN_ERROR_TITLE = new TextKey();

    /**
     * Close button of the error message when removing a user.
     */
    @KeyMeta(name = "system.page.section.administrators.remove.admin.error.close")
    public static final TextKey ADMINISTRATORS_REMOVE_ADMIN_ERROR_CLOSE = new TextKey();

    /**
     * Message above the administrator creation dialog below the system admin section.
     */
    @KeyMeta(name = "system.page.section.create.administrator.message")
    public static final TextKey CREATE_ADMIN_MESSAGE = new TextKey();

    /**
     * Label of the user ID
     */
    @KeyMeta(name = "system.page.section.create.administrator.user.id")
    public static final TextKey CREATE_ADMIN_USER_ID = new TextKey();

    /**
     * Label of the initial password field
     */
    @KeyMeta(name = "system.page.section.create.administrator.password")
    public static final TextKey CREATE_ADMIN_PASSWORD = new TextKey();

    /**
     * Label of the initial password confirmation
     */
    @KeyMeta(name = "system.page.section.create.administrator.password.confirm")
    public static final TextKey CREATE_ADMIN_PASSWORD_CONFIRM = new TextKey();

    /**
     * Label of the create button for new system admins
     */
    @KeyMeta(name = "system.page.section.create.administrator.create")
    public static final TextKey CREATE_ADMIN_CREATE_LABEL = new TextKey();

    /**
     * Error message when user ID was not specified
     */
    @KeyMeta(name = "system.page.section.create.administrator.error.user.id.required")
    public static final TextKey ERROR_CREATE_ADMIN_USER_ID_REQUIRED = new TextKey();

    /**
     * Error message when user ID is not unique
     */
    @KeyMeta(name = "system.page.section.create.administrator.error.user.id.not.unique")
    public static final TextKey ERROR_CREATE_ADMIN_USER_ID_NOT_UNIQUE = new TextKey();

    /**
     * Common error message when password was not specified
     */
    @KeyMeta(name = "system.page.error.password.required")
    public static final TextKey ERROR_PASSWORD_REQUIRED = new TextKey();

    /**
     * Common error message when password is too short
     */
    @KeyMeta(name = "system.page.error.password.too.short")
    public static final TextKey ERROR_PASSWORD_TOO_SHORT = new TextKey();

    /**
     * Common error message when password confirmation does not match
     */
    @KeyMeta(name = "system.page.error.confirm.does.not.match")
    public static final TextKey ERROR_CONFIRM_DOES_NOT_MATCH = new TextKey();

    /**
     * Common error message for an unexpected encoding exception
     */
    @KeyMeta(name = "system.page.error.encode")
    public static final TextKey ERROR_ENCODE = new TextKey();

    /**
     * The minimum password length. This is just a hint for error messages, the server has
     * the last word what is acceptable.
     */
    @KeyMeta(name = "system.page.password.minimum.length")
    public static final IntegerKey PASSWORD_MINIMUM_LENGTH = new IntegerKey();

    /**
     * Title for error messages in the create admin account section.
     */
    @KeyMeta(name = "system.page.section.create.administrator.error.title")
    public static final TextKey CREATE_ADMIN_ERROR_TITLE = new TextKey();

    /**
     * Close button for error messages in the create admin account section.
     */
    @KeyMeta(name = "system.page.section.create.administrator.error.close")
    public static final TextKey CREATE_ADMIN_ERROR_CLOSE = new TextKey();

    /**
     * Label of the "System-wide licenses" section.
     */
    @KeyMeta(name = "system.page.section.system.wide.licenses")
    public static final TextKey SYSTEM_WIDE_LICENSES_SECTION = new TextKey();

    /**
     * Label of the "Server health" section.
     */
    @KeyMeta(name = "system.page.section.server.health")
    public static final TextKey SERVER_HEALTH_SECTION = new TextKey();

    /**
     * Label of the "Server audit log" section.
     */
    @KeyMeta(name = "system.page.section.server.audit.log")
    public static final TextKey SERVER_AUDIT_LOG_SECTION = new TextKey();

    /**
     * Label of the system configuration compare action
     */
    @KeyMeta(name = "system.config.compare.label")
    public static final TextKey COMPARE_SYSTEM_CONFIGURATION_LABEL = new TextKey();

    /**
     * Settings section title in System Configuration Compare dialog
     */
    @KeyMeta(name = "system.config.compare.settings.title")
    public static final TextKey COMPARE_SETTINGS_TITLE = new TextKey();

    /**
     * Settings section subtitle in System Configuration Compare dialog
     */
    @KeyMeta(name = "system.config.compare.settings.subtitle")
    public static final TextKey COMPARE_SETTINGS_SUBTITLE = new TextKey();

    /**
     * Defaults section title in System Configuration Compare dialog
     */
    @KeyMeta(name = "system.config.compare.defaults.title")
    public static final TextKey COMPARE_DEFAULTS_TITLE = new TextKey();

    /**
     * Defaults section subtitle in System Configuration Compare dialog
     */
    @KeyMeta(name = "system.config.compare.defaults.subtitle")
    public static final TextKey COMPARE_DEFAULTS_SUBTITLE = new TextKey();

    /**
     * Section title in system settings where the alerts are configured
     */
    @KeyMeta(name = "system.alerts.section.title")
    public static final TextKey ALERTS_SECTION_TITLE = new TextKey();

    /**
     * Error message returned by server if there was a problem loading data
     * ({{message}} is reserved to put the actual message).
     */
    @KeyMeta(name = "system.alerts.error.message")
    public static final TextKey ALERTS_ERROR_MESSAGE = new TextKey();

    /**
     * Header of status column for server health.
     */
    @KeyMeta(name = "system.health.status.header")
    public static final TextKey HEALTH_STATUS_HEADER = new TextKey();

    /**
     * Header of property name column for server health.
     */
    @KeyMeta(name = "system.health.property.header")
    public static final TextKey HEALTH_PROPERTY_HEADER = new TextKey();

    /**
     * Header of property value column for server health.
     */
    @KeyMeta(name = "system.health.value.header")
    public static final TextKey HEALTH_VALUE_HEADER = new TextKey();

    /**
     * Warning status of server health elements
     */
    @KeyMeta(name = "system.health.warning.status.image16")
    public static final ImageKey HEALTH_WARNING_STATUS_IMAGE16 = new ImageKey();

    /**
     * Critical status of server health elements
     */
    @KeyMeta(name = "system.health.critical.status.image16")
    public static final ImageKey HEALTH_CRITICAL_STATUS_IMAGE16 = new ImageKey();

    /**
     * Percent of a metric value box like the %percent% in "19%".
     */
    @KeyMeta(name = "system.health.cpu.usage.value")
    public static final TextKey HEALTH_SYSTEM_CPU_USAGE_VALUE = new TextKey();

    /**
     * Title of average system CPU usage composite box.
     */
    @KeyMeta(name = "system.health.system.cpu.usage.title")
    public static final TextKey HEALTH_SYSTEM_CPU_USAGE_TITLE = new TextKey();

    /**
     * Title of average server CPU usage composite box.
     */
    @KeyMeta(name = "system.health.server.cpu.usage.title")
    public static final TextKey HEALTH_SERVER_CPU_USAGE_TITLE = new TextKey();

    /**
     * Title of server memory usage composite box.
     */
    @KeyMeta(name = "system.health.server.memory.usage.title")
    public static final TextKey HEALTH_SERVER_MEMORY_USAGE_TITLE = new TextKey();

    /**
     * Title of free disk space composite box.
     */
    @KeyMeta(name = "system.health.free.disk.title")
    public static final TextKey HEALTH_FREE_DISK_TITLE = new TextKey();

    /**
     * Value of free disk space composite box like "%size% GB" (%size% is replaced with numeric value).
     */
    @KeyMeta(name = "system.health.free.disk.value")
    public static final TextKey HEALTH_FREE_DISK_VALUE = new TextKey();

    /**
     * Title of available signing agents box.
     */
    @KeyMeta(name = "system.health.signing.agents.title")
    public static final TextKey HEALTH_SIGNING_AGENTS_TITLE = new TextKey();

    /**
     * Label of available signing agents box like "%count% (%percents%)".
     */
    @KeyMeta(name = "system.health.signing.agents.value")
    public static final TextKey HEALTH_SIGNING_AGENTS_VALUE = new TextKey();

    /**
     * Title of RAM usage composite box.
     */
    @KeyMeta(name = "system.health.ram.usage.title")
    public static final TextKey HEALTH_RAM_USAGE_TITLE = new TextKey();

    /**
     * Title of heap usage composite box.
     */
    @KeyMeta(name = "system.health.heap.usage.title")
    public static final TextKey HEALTH_HEAP_USAGE_TITLE = new TextKey();

    /**
     * Value of memory like "%used% / %total% GB" (%used% and %total% 
     * are replaced with numeric value).
     */
    @KeyMeta(name = "system.health.common.memory.usage.value")
    public static final TextKey HEALTH_COMMON_MEMORY_USAGE_VALUE = new TextKey();

    /**
     * Title of server uptime box.
     */
    @KeyMeta(name = "system.health.server.uptime.title")
    public static final TextKey HEALTH_SERVER_UPTIME_TITLE = new TextKey();

    /**
     * Title of system uptime box.
     */
    @KeyMeta(name = "system.health.system.uptime.title")
    public static final TextKey HEALTH_SYSTEM_UPTIME_TITLE = new TextKey();

    /**
     * Message shown when no metrics are available.
     */
    @KeyMeta(name = "system.health.no.metrics.composite.message")
    public static final TextKey HEALTH_NO_METRICS_COMPOSITE_MESSAGE = new TextKey();

    /**
     * Image of a valid system-wide (non-group) license state.
     */
    @KeyMeta(name = "system.wide.licenses.ok.license16")
    public static final ImageKey LICENSES_OK_LICENSE_IMAGE16 = new ImageKey();

    /**
     * Image of an expired system-wide (non-group) license state.
     */
    @KeyMeta(name = "system.wide.licenses.license.expired16")
    public static final ImageKey LICENSES_LICENSE_EXPIRED_IMAGE16 = new ImageKey();

    /**
     * Image for the "Free licenses" section.
     */
    @KeyMeta(name = "system.wide.licenses.get.license.image16")
    public static final ImageKey LICENSES_GET_LICENSE_IMAGE16 = new ImageKey();

    /**
     * Label of "Free licenses" section or action.
     */
    @KeyMeta(name = "system.wide.licenses.get.license.action.text")
    public static final TextKey LICENSES_GET_LICENSE_ACTION_TEXT = new TextKey();

    /**
     * Image of a single user.
     */
    @KeyMeta(name = "system.page.section.users.user")
    public static final ImageKey USER_IMAGE = new ImageKey();

    /**
     * Icon in "Edit mappings for *.html files" dialog.
     */
    @KeyMeta(name = "system.web.mappings.dialog.image64")
    public static final ImageKey WEB_MAPPINGS_DIALOG_IMAGE = new ImageKey();

    /**
     * Title of SVG group in the success page.
     */
    @KeyMeta(name = "system.sdc.success.art.title")
    public static final TextKey SDC_SUCCESS_ART_GROUP_TITLE = new TextKey();

    /**
     * Header image in Pulse WI SDC success page.
     */
    @KeyMeta(name = "system.sdc.success.art.image")
    public static final ImageKey SDC_SUCCESS_ART_IMAGE = new ImageKey();

    /**
     * Heading above "Registered correctly" message
     */
    @KeyMeta(name = "system.sdc.success.details.title")
    public static final TextKey SDC_SUCCESS_DETAILS_TITLE = new TextKey();

    /**
     * Image for "Registered correctly" in the SDC success page.
     */
    @KeyMeta(name = "system.sdc.success.status.image")
    public static final ImageKey SDC_SUCCESS_STATUS_IMAGE = new ImageKey();

    /**
     * Title for "Registered correctly" in the SDC success page.
     */
    @KeyMeta(name = "system.sdc.success.status.title")
    public static final TextKey SDC_SUCCESS_STATUS_TITLE = new TextKey();

    /**
     * Subtitle for "Registered correctly" in the SDC success page.
     */
    @KeyMeta(name = "system.sdc.success.status.subtitle")
    public static final TextKey SDC_SUCCESS_STATUS_SUBTITLE = new TextKey();

    /**
     * "Show me what is sent to Eclipse" link.
     */
    @KeyMeta(name = "sdc.success.details.show.me")
    public static final TextKey SDC_SUCCESS_SHOW_ME_SEND = new TextKey();

    /**
     * Text above "Send now" and "Send automatically" checkboxes.
     */
    @KeyMeta(name = "sdc.success.details.send.now.label")
    public static final TextKey SDC_SUCCESS_SEND_NOW_LABEL = new TextKey();

    /**
     * Label for "Send now"
     */
    @KeyMeta(name = "sdc.success.details.send.now.button")
    public static final TextKey SDC_SUCCESS_SEND_NOW_BUTTON = new TextKey();

    /**
     * First part of the "See my Pulse WI statistics" link (prepended with server URI).
     */
    @KeyMeta(name = "sdc.success.statistics.url")
    public static final TextKey SDC_SUCCESS_STATS_URL = new TextKey();

    /**
     * Second part of the "See more information in the community website" link.
     */
    @KeyMeta(name = "sdc.success.participate.uri")
    public static final TextKey SDC_SUCCESS_PARTICIPATE_URI = new TextKey();
    
    /**
     * The parent label for the section with util administrative actions.
     */
    @KeyMeta(name = "system.settings.group.admins.title")
    public static final TextKey SYSTEM_SETTINGS_GROUP_ADMINS_TITLE = new TextKey(); 
    
    /**
     * The image for the 'import library' action.
     */
    @KeyMeta(name = "system.settings.import.library.image")
    public static final ImageKey SYSTEM_SETTINGS_IMPORT_LIBRARY_IMAGE = new ImageKey();
    
    /**
     * The label for the 'import library' action.
     */
    @KeyMeta(name = "system.settings.import.library.title")
    public static final TextKey SYSTEM_SETTINGS_IMPORT_LIBRARY_TITLE = new TextKey();
    
    /**
     * The label for the 'import library' action.
     */
    @KeyMeta(name = "system.settings.import.library.subtitle")
    public static final TextKey SYSTEM_SETTINGS_IMPORT_LIBRARY_SUBTITLE = new TextKey();
    
    /**
     * The image for the 'create standalone product' action.
     */
    @KeyMeta(name = "system.settings.create.standalone.image")
    public static final ImageKey SYSTEM_SETTINGS_CREATE_STANDALONE_IMAGE = new ImageKey();
    
    /**
     * The label for the 'create standalone product' action.
     */
    @KeyMeta(name = "system.settings.create.standalone.title")
    public static final TextKey SYSTEM_SETTINGS_CREATE_STANDALONE_TITLE = new TextKey();
    
    /**
     * The label for the 'create standalone product' action.
     */
    @KeyMeta(name = "system.settings.create.standalone.subtitle")
    public static final TextKey SYSTEM_SETTINGS_CREATE_STANDALONE_SUBTITLE = new TextKey();
    
    /**
     * The image for the 'create secondary product' action.
     */
    @KeyMeta(name = "system.settings.create.secondary.image")
    public static final ImageKey SYSTEM_SETTINGS_CREATE_SECONDARY_IMAGE = new ImageKey();
    
    /**
     * The label for the 'create secondary product' action.
     */
    @KeyMeta(name = "system.settings.create.secondary.title")
    public static final TextKey SYSTEM_SETTINGS_CREATE_SECONDARY_TITLE = new TextKey();
    
    /**
     * The label for the 'create secondary product' action.
     */
    @KeyMeta(name = "system.settings.create.secondary.subtitle")
    public static final TextKey SYSTEM_SETTINGS_CREATE_SECONDARY_SUBTITLE = new TextKey();
    
    /**
     * The image for the 'manage assistance' action.
     */
    @KeyMeta(name = "system.settings.manage.assistance.image")
    public static final ImageKey SYSTEM_SETTINGS_MANAGE_ASSISTANCE_IMAGE = new ImageKey();
    
    /**
     * The label for the 'manage assistance' action.
     */
    @KeyMeta(name = "system.settings.manage.assistance.title")
    public static final TextKey SYSTEM_SETTINGS_MANAGE_ASSISTANCE_TITLE = new TextKey();
    
    /**
     * The label for the 'manage assistance' action.
     */
    @KeyMeta(name = "system.settings.manage.assistance.subtitle")
    public static final TextKey SYSTEM_SETTINGS_MANAGE_ASSISTANCE_SUBTITLE = new TextKey();

}
