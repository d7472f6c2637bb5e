/*
 * Declares the constant keys the admin console reads for its texts, images and three integer
 * sizes, each one a field of this interface tagged with a KeyMeta name string. Because the
 * interface extends ConsumedKeySet, these constants form one key set of that kind. Interface
 * fields are implicitly public, static and final, so each constant is a single instance created
 * when the interface is initialized and shared by every class that refers to it. The Java field
 * name and the annotated name are independent, so renaming a field leaves its string as it was,
 * and changing the string leaves the field name as it was.
 */
package com.privavik.pulse.tools.delivery.admin.container;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.ImageKey;
import com.privavik.pulse.installer.annotation.IntegerKey;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

public interface AdminConsoleKeys extends ConsumedKeySet {

	/**
	 * The four control.server entries are all TextKey constants, so each of them, the mappings
	 * time included, is declared as text and not as IntegerKey.
	 */
	@KeyMeta( name="control.server.uri" )
	TextKey CONTROL_SERVER_URI = new TextKey();
	
	@KeyMeta( name="control.server.wsadmin.uri" )
	TextKey CONTROL_SERVER_WSADMIN_URI = new TextKey();
	
	@KeyMeta( name="control.server.dladmin.uri" )
	TextKey CONTROL_SERVER_DLADMIN_URI = new TextKey();
	
	@KeyMeta( name="control.server.mappings.time" )
	TextKey CONTROL_SERVER_MAPPINGS_TIME = new TextKey();
	
	/**
	 * Their annotated names start with navigation. and not with admin.console., so a search by the
	 * admin.console prefix will not find these two image keys.
	 */
	@KeyMeta( name="navigation.logo" )
	ImageKey NAVIGATION_LOGO = new ImageKey();
	
	@KeyMeta( name="navigation.backgroud.overlay" )
	ImageKey NAVIGATION_BACKGROUND_OVERLAY = new ImageKey();
	
	/**
	 * Title and message are separate TextKey constants, so a dialog's heading and body are looked
	 * up independently, though both names share the admin.console.common.duplicate.error prefix.
	 */
	@KeyMeta( name="admin.console.common.duplicate.error.message" )
	TextKey COMMON_DUPLICATE_ERROR_MESSAGE = new TextKey();
	
	@KeyMeta( name="admin.console.common.duplicate.error.title" )
	TextKey COMMON_DUPLICATE_ERROR_TITLE = new TextKey();
	
	/**
	 * COMMON_GET_PACKS_DESCRIPTION, near the end of the interface, shares this
	 * admin.console.common.get.packs prefix even though it is declared apart from this group.
	 */
	@KeyMeta( name="admin.console.common.get.packs.image" )
	ImageKey COMMON_GET_PACKS_IMAGE = new ImageKey();
	
	@KeyMeta( name="admin.console.common.get.packs.next" )
	TextKey COMMON_GET_PACKS_NEXT = new TextKey();
	
	@KeyMeta( name="admin.console.common.get.packs.url" )
	TextKey COMMON_GET_PACKS_URL = new TextKey();
	
	@KeyMeta( name="admin.console.common.get.packs.wizard.title" )
	TextKey COMMON_GET_PACKS_WIZARD_TITLE = new TextKey();
	
	@KeyMeta( name="admin.console.common.group.multiple.errors" )
	TextKey COMMON_GROUP_MULTIPLE_ERRORS = new TextKey();
	
	/**
	 * From here down to the deselect-all key, each image field's numeric suffix repeats the one at
	 * the end of its annotated name; COMMON_DUPLICATE_MODEL is the one field that leaves out the
	 * suffix its string carries.
	 */
	@KeyMeta( name="admin.console.common.image.add.16" )
	ImageKey COMMON_ADD_16 = new ImageKey();
	
	@KeyMeta( name="admin.console.common.image.arrow.up.single.16" )
	ImageKey COMMON_ARROW_UP_SINGLE_16 = new ImageKey();
	
	@KeyMeta( name="admin.console.common.image.arrow.up.double.16" )
	ImageKey COMMON_ARROW_UP_DOUBLE_16 = new ImageKey();
	
	@KeyMeta( name="admin.console.common.image.arrow.down.single.16" )
	ImageKey COMMON_ARROW_DOWN_SINGLE_16 = new ImageKey();
	
	@KeyMeta( name="admin.console.common.image.arrow.down.double.16" )
	ImageKey COMMON_ARROW_DOWN_DOUBLE_16 = new ImageKey();
	
	@KeyMeta( name="admin.console.common.image.browse.16" )
	ImageKey COMMON_BROWSE_16 = new ImageKey();
	
	@KeyMeta( name="admin.console.common.image.remove.16" )
	ImageKey COMMON_REMOVE_16 = new ImageKey();
	
	@KeyMeta( name="admin.console.common.image.remove.multiple.16" )
	ImageKey COMMON_REMOVE_MULTIPLE_16 = new ImageKey();
	
	@KeyMeta( name="admin.console.common.image.default.16" )
	ImageKey COMMON_DEFAULT_16 = new ImageKey();
	
	@KeyMeta( name="admin.console.common.image.default.24" )
	ImageKey COMMON_DEFAULT_24 = new ImageKey();
	
	@KeyMeta( name="admin.console.common.image.duplicate.model.16" )
	ImageKey COMMON_DUPLICATE_MODEL = new ImageKey();
	
	@KeyMeta( name="admin.console.common.image.edit.16" )
	ImageKey COMMON_EDIT_16 = new ImageKey();
	
	/**
	 * The on and off images form a pair, two ImageKey constants that differ only in the last word
	 * before the suffix.
	 */
	@KeyMeta( name = "admin.console.common.image.feature.on.16")
	ImageKey COMMON_FEATURE_ON_16 = new ImageKey();
	
	@KeyMeta( name = "admin.console.common.image.feature.off.16")
	ImageKey COMMON_FEATURE_OFF_16 = new ImageKey();
	
	/**
	 * Each of these three ws images has a matching TextKey label declared just after the
	 * select-all pair, under the same ws.refresh, ws.download.all.logs and ws.download.last.log
	 * words.
	 */
	@KeyMeta( name="admin.console.common.image.ws.refresh.16" )
	ImageKey COMMON_WS_REFRESH_16 = new ImageKey();
	
	@KeyMeta( name="admin.console.common.image.ws.download.all.logs.16" )
	ImageKey COMMON_WS_DOWNLOAD_ALL_LOGS_16 = new ImageKey();

	@KeyMeta( name="admin.console.common.image.ws.download.last.log.16" )
	ImageKey COMMON_WS_DOWNLOAD_LAST_LOG_16 = new ImageKey();
	
	@KeyMeta( name = "admin.console.common.image.select.all.16" )
	ImageKey COMMON_SELECT_ALL_ACTION_IMAGE_16 = new ImageKey();
	
	@KeyMeta( name = "admin.console.common.image.deselect.all.16" )
	ImageKey COMMON_DESELECT_ALL_ACTION_IMAGE_16 = new ImageKey();

	@KeyMeta( name="admin.console.common.ws.refresh.label" )
	TextKey COMMON_WS_REFRESH_LABEL = new TextKey();
	
	@KeyMeta( name="admin.console.common.ws.download.all.logs.label" )
	TextKey COMMON_WS_DOWNLOAD_ALL_LOGS_LABEL = new TextKey();

	@KeyMeta( name="admin.console.common.ws.download.last.log.label" )
	TextKey COMMON_WS_DOWNLOAD_LAST_LOG_LABEL = new TextKey();

	/**
	 * The options and export actions follow the same pattern as the ws actions: an ImageKey for
	 * the icon, then a TextKey for its label.
	 */
	@KeyMeta( name="admin.console.common.image.options.16" )
	ImageKey COMMON_OPTIONS_16 = new ImageKey();
	
	@KeyMeta( name="admin.console.common.options.label" )
	TextKey COMMON_OPTIONS_LABEL = new TextKey();
	
	@KeyMeta( name="admin.console.common.image.export.16" )
	ImageKey COMMON_EXPORT_16 = new ImageKey();

	@KeyMeta( name="admin.console.common.export.label" )
	TextKey COMMON_EXPORT_LABEL = new TextKey();

	/**
	 * The add package action has both an image and a label key, while the add workspace task
	 * action that follows has only an image key here.
	 */
	@KeyMeta( name="admin.console.add.package.image" )
	ImageKey ADD_PACKAGE_IMAGE = new ImageKey();
	
	@KeyMeta( name="admin.console.add.package.label" )
	TextKey ADD_PACKAGE_LABEL = new TextKey();
	
	@KeyMeta( name="admin.console.add.workspace.task.image" )
	ImageKey ADD_WORKSPACE_TASK_IMAGE = new ImageKey();
	
	@KeyMeta( name="admin.console.delivery.center.node.label" )
	TextKey DELIVERY_CENTER_NODE_LABEL = new TextKey();
	
	/**
	 * Two help images and the text for context help actions; the context help image name has no
	 * image segment, unlike the help image above it.
	 */
	@KeyMeta( name = "admin.console.common.image.help.16" )
	ImageKey COMMON_HELP_16 = new ImageKey();
	
	@KeyMeta( name = "admin.console.common.context.help.16" )
	ImageKey COMMON_CONTEXT_HELP_16 = new ImageKey();
	
	@KeyMeta( name = "admin.console.common.context.help.actions.text" )
	TextKey COMMON_CONTEXT_HELP_ACTION_TEXT = new TextKey();
	
	/**
	 * The dialog entries use three key types: images for the background and button bar, IntegerKey
	 * for the three dimensions, and TextKey for the two colors and the four button labels.
	 */
	@KeyMeta( name = "admin.console.common.dialog.background.image" )
	ImageKey COMMON_DIALOG_BACKGROUND = new ImageKey();
	
	@KeyMeta( name = "admin.console.common.dialog.button.bar.image" )
	ImageKey COMMON_DIALOG_BUTTON_BAR = new ImageKey();
	
	/**
	 * These three are the only IntegerKey constants in the interface; the dialog colors, by
	 * contrast, are declared as TextKey.
	 */
	@KeyMeta( name = "admin.console.common.dialog.button.bar.placement.height" )
	IntegerKey COMMON_DIALOG_BUTTON_PLACEMENT_HEIGHT = new IntegerKey();
	
	@KeyMeta( name = "admin.console.common.dialog.button.bar.top.margin" )
	IntegerKey COMMON_DIALOG_BUTTON_TOP_MARGIN = new IntegerKey();
	
	@KeyMeta( name = "admin.console.common.dialog.contents.background.color" )
	TextKey COMMON_DIALOG_CONTENTS_BACKGROUND_COLOR = new TextKey();
	
	@KeyMeta( name = "admin.console.common.dialog.button.bar.background.color" )
	TextKey COMMON_DIALOG_BUTTON_BAR_BACKGROUND_COLOR = new TextKey();
	
	@KeyMeta( name = "admin.console.common.dialog.button.minimum.width" )
	IntegerKey COMMON_DIALOG_BUTTON_MINIMUM_WIDTH = new IntegerKey();
	
	@KeyMeta( name = "admin.console.common.dialog.ok.label" )
	TextKey COMMON_DIALOG_OK_LABEL = new TextKey();
	
	@KeyMeta( name = "admin.console.common.dialog.cancel.label" )
	TextKey COMMON_DIALOG_CANCEL_LABEL = new TextKey();
	
	@KeyMeta( name = "admin.console.common.dialog.yes.label" )
	TextKey COMMON_DIALOG_YES_LABEL = new TextKey();
	
	@KeyMeta( name = "admin.console.common.dialog.no.label" )
	TextKey COMMON_DIALOG_NO_LABEL = new TextKey();
	
	/**
	 * One TextKey for each of the three operating systems named, each under the
	 * admin.console.common.os prefix.
	 */
	@KeyMeta( name = "admin.console.common.os.windows.name" )
	TextKey COMMON_OS_WINDOWS_NAME = new TextKey();
	
	@KeyMeta( name = "admin.console.common.os.linux.name" )
	TextKey COMMON_OS_LINUX_NAME = new TextKey();
	
	@KeyMeta( name = "admin.console.common.os.mac.name" )
	TextKey COMMON_OS_MAC_NAME = new TextKey();

	/**
	 * Notification names carry no admin.console prefix; error, info and warning each have an image
	 * and a label key, while the user and working entries have only an image.
	 */
	@KeyMeta( name = "notification.error.image" )
	ImageKey NOTIFICATION_ERROR_IMAGE = new ImageKey();
	
	@KeyMeta( name = "notification.error.label" )
	TextKey NOTIFICATION_ERROR_LABEL = new TextKey();
	
	@KeyMeta( name = "notification.info.image" )
	ImageKey NOTIFICATION_INFO_IMAGE = new ImageKey();

	@KeyMeta( name = "notification.user.image" )
	ImageKey NOTIFICATION_LOG_USER_IMAGE = new ImageKey();

	@KeyMeta( name = "notification.info.label" )
	TextKey NOTIFICATION_INFO_LABEL = new TextKey();
	
	@KeyMeta( name = "notification.warning.image" )
	ImageKey NOTIFICATION_WARNING_IMAGE = new ImageKey();
	
	@KeyMeta( name = "notification.warning.label" )
	TextKey NOTIFICATION_WARNING_LABEL = new TextKey();
	
	@KeyMeta( name = "notification.working.image" )
	ImageKey NOTIFICATION_WORKING_IMAGE = new ImageKey();

	/**
	 * Four alert images at 48 cover info, question, error and warning, and four at 16 cover info,
	 * error, warning and working, so question exists only at 48 and working only at 16.
	 */
	@KeyMeta( name = "alert.info.image48" )
	ImageKey ALERT_INFO_IMAGE_48 = new ImageKey();

	@KeyMeta( name = "alert.question.image48" )
	ImageKey ALERT_QUESTION_IMAGE_48 = new ImageKey();
	
	@KeyMeta( name = "alert.error.image48" )
	ImageKey ALERT_ERROR_IMAGE_48 = new ImageKey();
	
	@KeyMeta( name = "alert.warning.image48" )
	ImageKey ALERT_WARNING_IMAGE_48 = new ImageKey();

	@KeyMeta( name = "alert.info.image16" )
	ImageKey ALERT_INFO_IMAGE_16 = new ImageKey();

	@KeyMeta( name = "alert.error.image16" )
	ImageKey ALERT_ERROR_IMAGE_16 = new ImageKey();
	
	@KeyMeta( name = "alert.warning.image16" )
	ImageKey ALERT_WARNING_IMAGE_16 = new ImageKey();
	
	@KeyMeta( name = "alert.working.image16" )
	ImageKey ALERT_WORKING_IMAGE_16 = new ImageKey();
	
	/**
	 * Eight TextKey constants under the metrics. prefix, two of them sharing the last.30 words and
	 * two the license usage words.
	 */
	@KeyMeta( name = "metrics.all.installs.text" )
	TextKey METRICS_ALL_INSTALLS_TEXT = new TextKey();
	
	@KeyMeta( name = "metrics.install.count.text" )
	TextKey METRICS_INSTALL_COUNT_TEXT = new TextKey();
	
	@KeyMeta( name = "metrics.first.install.text" )
	TextKey METRICS_FIRST_INSTALL_TEXT = new TextKey();

	@KeyMeta( name = "metrics.last.install.text" )
	TextKey METRICS_LAST_INSTALL_TEXT = new TextKey();
	
	@KeyMeta( name = "metrics.last.30.installs.text" )
	TextKey METRICS_LAST_30_INSTALLS_TEXT = new TextKey();
	
	@KeyMeta( name = "metrics.last.30.usage.text" )
	TextKey METRICS_LAST_30_USAGE_TEXT = new TextKey();
	
	@KeyMeta( name = "metrics.license.usage.count.text" )
	TextKey METRICS_LICENSE_USAGE_COUNT_TEXT = new TextKey();
	
	@KeyMeta( name = "metrics.license.unbounded.usage.count.text" )
	TextKey METRICS_LICENSE_UNBOUNDED_USAGE_COUNT_TEXT = new TextKey();

	/**
	 * The title and message for the multiple running error are separate TextKey constants, like
	 * the duplicate error pair near the top.
	 */
	@KeyMeta( name = "admin.console.multiple.running.error.title" )
	TextKey MULTIPLE_ERROR_TITLE = new TextKey();
	
	@KeyMeta( name = "admin.console.multiple.running.error.message" )
	TextKey MULTIPLE_ERROR_MESSAGE = new TextKey();
	
	/**
	 * Four TextKey error texts share the web.address prefix and differ only in the word naming the
	 * error: required, not unique, invalid or reserved.
	 */
	@KeyMeta( name = "web.address.required.error" )
	TextKey WEB_ADDRESS_REQUIRED_ERROR = new TextKey();
	
	@KeyMeta( name = "web.address.not.unique.error" )
	TextKey WEB_ADDRESS_NOT_UNIQUE_ERROR = new TextKey();
	
	@KeyMeta( name = "web.address.invalid.error" )
	TextKey WEB_ADDRESS_INVALID_ERROR = new TextKey();
	
	@KeyMeta( name = "web.address.reserved.error" )
	TextKey WEB_ADDRESS_RESERVED_ERROR = new TextKey();
	
	/**
	 * A pair of state images under the admin.console.common.image prefix, one for disabled and one
	 * for enabled, declared as ImageKey.
	 */
	@KeyMeta( name = "admin.console.common.image.disabled.42" )
	ImageKey DISABLED_IMAGE_44 = new ImageKey();
	
	@KeyMeta( name = "admin.console.common.image.enabled.42" )
	ImageKey ENABLED_IMAGE_44 = new ImageKey();
	
	@KeyMeta( name = "admin.console.common.get.packs.description" )
	TextKey COMMON_GET_PACKS_DESCRIPTION = new TextKey();
	
	/**
	 * Declared as a TextKey, so this path is read as text like the other url entries.
	 */
	@KeyMeta( name = "admin.console.new.and.noteworthy.path.url" )
	TextKey COMMON_NEW_AND_NOTEWORTHY_PATH_URL = new TextKey();

    /**
     * The last constant in the interface; like most of the others, its name carries the
     * admin.console prefix.
     */
    @KeyMeta( name = "admin.console.upgrade.dialog.image" )
    ImageKey COMMON_UPGRADE_DIALOG_IMAGE = new ImageKey();
}
