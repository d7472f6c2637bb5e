/*
 * Declares the lookup keys for the text and images shown on the delivery group admin pages. Each
 * constant is a TextKey or ImageKey object tagged with @KeyMeta, whose name attribute gives its
 * dotted key name. Callers in this document pass a constant to a configuration's get method. They
 * use it to fetch a displayed string, such as the page title, the page message, the group labels
 * or the usage column header, or to fetch the image value that DeliveryGroupPage hands to
 * Activator.getImage. Interface fields are implicitly public, static and final, so each key object
 * is created once, when the interface initializes, and is shared by every user.
 */
package com.privavik.pulse.tools.delivery.admin.pages.policies;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.ImageKey;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

public interface DeliveryGroupKeys extends ConsumedKeySet
{
  /**
   * These keys cover the page header. PAGE_TITLE and PAGE_MESSAGE are read by
   * DeliveryGroupPage.getPageTitle and getPageMessage through getConfiguration().get.
   */
  @KeyMeta( name = "delivery.group.node.label" )
  TextKey NODE_LABEL = new TextKey( );

  @KeyMeta( name = "delivery.group.page.title" )
  TextKey PAGE_TITLE = new TextKey( );

  @KeyMeta( name = "delivery.group.page.subtitle" )
  TextKey PAGE_SUBTITLE = new TextKey( );

  @KeyMeta( name = "delivery.group.page.message" )
  TextKey PAGE_MESSAGE = new TextKey( );

  /**
   * The label and description for the installer background image setting sit under the
   * details.installer.background.image prefix.
   */
  @KeyMeta( name = "delivery.group.details.installer.background.image.label" )
  TextKey BACKGROUND_IMAGE = new TextKey( );

  @KeyMeta( name = "delivery.group.details.installer.background.image.description" )
  TextKey BACKGROUND_DESCRIPTION = new TextKey( );

  @KeyMeta( name = "delivery.group.goto.label" )
  TextKey GOTO_LABEL = new TextKey( );

  /**
   * This title and message pair sits under the same background.image prefix with an extra invalid
   * segment, so the two keys stay grouped with the background settings.
   */
  @KeyMeta( name = "delivery.group.details.installer.background.image.invalid.title" )
  TextKey INVALID_BG_TITLE = new TextKey( );

  @KeyMeta( name = "delivery.group.details.installer.background.image.invalid.message" )
  TextKey INVALID_BG_MSG = new TextKey( );

  /**
   * PAGE_IMAGE is an ImageKey rather than a TextKey; DeliveryGroupPage resolves it through the
   * configuration and passes the result to Activator.getImage with TITLE_IMAGE_SIZE.
   */
  @KeyMeta( name = "delivery.group.page.image" )
  ImageKey PAGE_IMAGE = new ImageKey( );

  @KeyMeta( name = "delivery.group.details.icon" )
  ImageKey POLICY_ICON = new ImageKey( );

  /**
   * These are the section headings returned by DeliveryGroupPage.getMasterGroupLabel and
   * getUsageGroupLabel.
   */
  @KeyMeta( name = "delivery.group.details.master.group" )
  TextKey MASTER_GROUP = new TextKey( );

  @KeyMeta( name = "delivery.group.details.usage.group" )
  TextKey USAGE_GROUP = new TextKey( );

  @KeyMeta( name = "delivery.group.details.details.group" )
  TextKey DETAILS_GROUP = new TextKey( );

  @KeyMeta( name = "delivery.group.details.name.label" )
  TextKey NAME_LABEL = new TextKey( );

  @KeyMeta( name = "delivery.group.details.company.name.label" )
  TextKey COMPANY_NAME_LABEL = new TextKey( );

  /**
   * These are the add and remove group actions and their dialogs: each dialog has a title and
   * message pair, and the add dialog also has labels for its name, web address and description
   * fields.
   */
  @KeyMeta( name = "delivery.group.details.add.group" )
  TextKey ADD_GROUP_LABEL = new TextKey( );

  @KeyMeta( name = "delivery.group.details.remove.group" )
  TextKey REMOVE_GROUP_LABEL = new TextKey( );

  @KeyMeta( name = "delivery.group.details.remove.group.title" )
  TextKey REMOVE_GROUP_TITLE = new TextKey( );

  @KeyMeta( name = "delivery.group.details.remove.group.message" )
  TextKey REMOVE_GROUP_MESSAGE = new TextKey( );

  @KeyMeta( name = "delivery.group.details.add.group.title" )
  TextKey ADD_GROUP_TITLE = new TextKey( );

  @KeyMeta( name = "delivery.group.details.add.group.message" )
  TextKey ADD_GROUP_MESSAGE = new TextKey( );

  @KeyMeta( name = "delivery.group.details.add.group.name.label" )
  TextKey ADD_GROUP_NAME_LABEL = new TextKey( );

  @KeyMeta( name = "delivery.group.details.add.group.web.address.label" )
  TextKey ADD_GROUP_WEB_ADDRESS_LABEL = new TextKey( );

  @KeyMeta( name = "delivery.group.details.add.group.description.label" )
  TextKey ADD_GROUP_DESCRIPTION_LABEL = new TextKey( );

  /**
   * These are validation messages for the add group dialog. The ERROR_POLICY_TITLE constants map
   * to key names ending in name.required and name.not.unique, so a constant name and its key name
   * do not always use the same words.
   */
  @KeyMeta( name = "delivery.group.details.add.group.error.web.address.required" )
  TextKey ERROR_POLICY_WEB_ADDRESS_REQUIRED = new TextKey( );

  @KeyMeta( name = "delivery.group.details.add.group.error.web.address.not.unique" )
  TextKey ERROR_POLICY_WEB_ADDRESS_NOT_UNIQUE = new TextKey( );

  @KeyMeta( name = "delivery.group.details.add.group.error.web.address.not.valid" )
  TextKey ERROR_POLICY_WEB_ADDRESS_NOT_VALID = new TextKey( );

  @KeyMeta( name = "delivery.group.details.add.group.error.web.address.reserved" )
  TextKey ERROR_POLICY_WEB_ADDRESS_RESERVED = new TextKey( );

  @KeyMeta( name = "delivery.group.details.add.group.error.description.required" )
  TextKey ERROR_POLICY_DESCRIPTION_REQUIRED = new TextKey( );

  @KeyMeta( name = "delivery.group.details.add.group.error.name.required" )
  TextKey ERROR_POLICY_TITLE_REQUIRED = new TextKey( );

  @KeyMeta( name = "delivery.group.details.add.group.error.name.not.unique" )
  TextKey ERROR_POLICY_TITLE_NOT_UNIQUE = new TextKey( );

  /**
   * DeliveryGroupUsageSection.getNoUsageMessage returns this key when no active package uses the
   * selected group.
   */
  @KeyMeta( name = "delivery.group.usage.no.usage.label" )
  TextKey USAGE_NO_USAGE_LABEL = new TextKey( );

  @KeyMeta( name = "delivery.group.details.installer.titles.and.messages" )
  TextKey TITLES_AND_WELCOME = new TextKey( );

  @KeyMeta( name = "delivery.group.details.installer.welcome.title.label" )
  TextKey WELCOME_TITLE_LABEL = new TextKey( );

  @KeyMeta( name = "delivery.group.details.installer.welcome.message.label" )
  TextKey WELCOME_MESSAGE_LABEL = new TextKey( );

  @KeyMeta( name = "delivery.group.details.installer.welcome.description.label" )
  TextKey WELCOME_DESCRIPTION = new TextKey( );

  /**
   * This is the header text of the single USAGE column in DeliveryGroupUsageSection; it is looked
   * up through the dashboard configuration in getColumnHeader.
   */
  @KeyMeta( name = "delivery.group.usage.table.column" )
  TextKey USAGE_TABLE_COLUMN = new TextKey( );

  @KeyMeta( name = "delivery.group.details.compare.name.title.change" )
  TextKey COMPARE_NAME_TITLE = new TextKey( );

  @KeyMeta( name = "delivery.group.details.compare.name.subtitle.change" )
  TextKey COMPARE_NAME_SUBTITLE = new TextKey( );

  @KeyMeta( name = "delivery.group.details.compare.require.authentication.title.change" )
  TextKey COMPARE_REQUIRE_AUTHENTICATION_TITLE = new TextKey( );

  @KeyMeta( name = "delivery.group.details.compare.require.authentication.subtitle.change" )
  TextKey COMPARE_REQUIRE_AUTHENTICATION_SUBTITLE = new TextKey( );

  @KeyMeta( name = "delivery.group.details.compare.description.title.change" )
  TextKey COMPARE_DESCRIPTION_TITLE = new TextKey( );

  @KeyMeta( name = "delivery.group.details.compare.description.subtitle.change" )
  TextKey COMPARE_DESCRIPTION_SUBTITLE = new TextKey( );

  @KeyMeta( name = "delivery.group.details.compare.company.title.change" )
  TextKey COMPARE_COMPANY_TITLE = new TextKey( );

  @KeyMeta( name = "delivery.group.details.compare.company.subtitle.change" )
  TextKey COMPARE_COMPANY_SUBTITLE = new TextKey( );

  @KeyMeta( name = "delivery.group.details.compare.welcome.title.title.change" )
  TextKey COMPARE_WELCOME_TITLE = new TextKey( );

  @KeyMeta( name = "delivery.group.details.compare.welcome.title.subtitle.change" )
  TextKey COMPARE_WELCOME_SUBTITLE = new TextKey( );

  @KeyMeta( name = "delivery.group.details.compare.welcome.message.title.change" )
  TextKey COMPARE_WELCOME_MESSAGE_TITLE = new TextKey( );

  @KeyMeta( name = "delivery.group.details.compare.welcome.message.subtitle.change" )
  TextKey COMPARE_WELCOME_MESSAGE_SUBTITLE = new TextKey( );

  @KeyMeta( name = "delivery.group.details.compare.license.text.title.change" )
  TextKey COMPARE_LICENSE_TITLE = new TextKey( );

  @KeyMeta( name = "delivery.group.details.compare.license.text.subtitle.change" )
  TextKey COMPARE_LICENSE_SUBTITLE = new TextKey( );

  @KeyMeta( name = "delivery.group.details.compare.copyright.text.title.change" )
  TextKey COMPARE_COPYRIGHT_TITLE = new TextKey( );

  @KeyMeta( name = "delivery.group.details.compare.copyright.text.subtitle.change" )
  TextKey COMPARE_COPYRIGHT_SUBTITLE = new TextKey( );

  /**
   * Unlike the pairs above, the background, logo, web address and shortcut path pairs have key
   * names without the trailing change segment.
   */
  @KeyMeta( name = "delivery.group.details.compare.background.title" )
  TextKey COMPARE_BACKGROUND_TITLE = new TextKey( );

  @KeyMeta( name = "delivery.group.details.compare.background.subtitle" )
  TextKey COMPARE_BACKGROUND_SUBTITLE = new TextKey( );

  @KeyMeta( name = "delivery.group.details.compare.logo.title" )
  TextKey COMPARE_LOGO_TITLE = new TextKey( );

  @KeyMeta( name = "delivery.group.details.compare.logo.subtitle" )
  TextKey COMPARE_LOGO_SUBTITLE = new TextKey( );

  @KeyMeta( name = "delivery.group.details.compare.web.address.title" )
  TextKey COMPARE_WEB_ADDRESS_TITLE = new TextKey( );

  @KeyMeta( name = "delivery.group.details.compare.web.address.subtitle" )
  TextKey COMPARE_WEB_ADDRESS_SUBTITLE = new TextKey( );

  @KeyMeta( name = "delivery.group.details.compare.shortcut.path.title" )
  TextKey COMPARE_SHORTCUT_PATH_TITLE = new TextKey( );

  @KeyMeta( name = "delivery.group.details.compare.shortcut.path.subtitle" )
  TextKey COMPARE_SHORTCUT_PATH_SUBTITLE = new TextKey( );

  /**
   * These name errors use key names under title.group.error with title.required and
   * title.not.unique, while their constants say NAME.
   */
  @KeyMeta( name = "delivery.group.title.group.error.title.required" )
  TextKey TITLE_GROUP_ERROR_NAME_REQUIRED = new TextKey( );

  @KeyMeta( name = "delivery.group.title.group.error.title.not.unique" )
  TextKey TITLE_GROUP_ERROR_NAME_NOT_UNIQUE = new TextKey( );

  /**
   * These are the confirm dialog title, action text and message for removing the installer
   * background.
   */
  @KeyMeta( name = "delivery.group.details.installer.remove.background.confirm.title" )
  TextKey REMOVE_BACKGROUND_CONFIRM_TITLE = new TextKey( );

  @KeyMeta( name = "delivery.group.details.installer.remove.background.action.text" )
  TextKey REMOVE_BACKGROUND_ACTION_TEXT = new TextKey( );

  @KeyMeta( name = "delivery.group.details.installer.remove.background.confirm.message" )
  TextKey REMOVE_BACKGROUND_CONFIRM_MESSAGE = new TextKey( );

  @KeyMeta( name = "delivery.group.details.web.address.label" )
  TextKey WEB_ADDRESS_LABEL = new TextKey( );

  @KeyMeta( name = "delivery.group.details.description.label" )
  TextKey DESCRIPTION_LABEL = new TextKey( );

  @KeyMeta( name = "delivery.group.details.branding.header" )
  TextKey BRANDING_HEADING = new TextKey( );

  @KeyMeta( name = "delivery.group.details.branding.overview" )
  TextKey BRANDING_OVERVIEW = new TextKey( );

  @KeyMeta( name = "delivery.group.details.group.logo.heading" )
  TextKey GROUP_LOGO_HEADING = new TextKey( );

  @KeyMeta( name = "delivery.group.details.group.image.overview" )
  TextKey GROUP_IMAGE_OVERVIEW = new TextKey( );

  /**
   * The tab keys alternate: each tab has a TextKey for its title and an ImageKey for its image.
   */
  @KeyMeta( name = "delivery.group.tab.branding.title" )
  TextKey TAB_BRANDING_TITLE = new TextKey( );

  @KeyMeta( name = "delivery.group.tab.branding.image" )
  ImageKey TAB_BRANDING_IMAGE = new ImageKey( );

  @KeyMeta( name = "delivery.group.tab.installers.title" )
  TextKey TAB_INSTALLERS_TITLE = new TextKey( );

  @KeyMeta( name = "delivery.group.tab.installers.image" )
  ImageKey TAB_INSTALLERS_IMAGE = new ImageKey( );

  @KeyMeta( name = "delivery.group.tab.users.title" )
  TextKey TAB_USERS_TITLE = new TextKey( );

  @KeyMeta( name = "delivery.group.tab.users.image" )
  ImageKey TAB_USERS_IMAGE = new ImageKey( );

  /**
   * This key lives under details.error, not under the title.group.error prefix used by the other
   * TITLE_GROUP_ERROR constants.
   */
  @KeyMeta( name = "delivery.group.details.error.description.required" )
  TextKey TITLE_GROUP_ERROR_DESCRIPTION_REQUIRED = new TextKey( );

  /**
   * These are the confirm dialog title, action text and message for removing the logo, mirroring
   * the remove background keys.
   */
  @KeyMeta( name = "delivery.group.details.installer.remove.logo.confirm.title" )
  TextKey REMOVE_LOGO_CONFIRM_TITLE = new TextKey( );

  @KeyMeta( name = "delivery.group.details.installer.remove.logo.action.text" )
  TextKey REMOVE_LOGO_ACTION_TEXT = new TextKey( );

  @KeyMeta( name = "delivery.group.details.installer.remove.logo.confirm.message" )
  TextKey REMOVE_LOGO_CONFIRM_MESSAGE = new TextKey( );

  /**
   * These are the action text and the input dialog message and title for duplicating a group.
   */
  @KeyMeta( name = "delivery.group.duplicate.action.text" )
  TextKey DUPLICATE_ACTION_TEXT = new TextKey( );

  @KeyMeta( name = "delivery.group.duplicate.input.message" )
  TextKey DUPLICATE_INPUT_MESSAGE = new TextKey( );

  @KeyMeta( name = "delivery.group.duplicate.input.title" )
  TextKey DUPLICATE_INPUT_TITLE = new TextKey( );

  /**
   * In this pair the subtitle is declared before the title, the reverse of the other compare
   * pairs; each key is still read by its own constant.
   */
  @KeyMeta( name = "delivery.group.details.compare.online.installer.optimization.subtitle" )
  TextKey COMPARE_ONLINE_INSTALLER_OPTIMIZATION_SUBTITLE = new TextKey( );

  @KeyMeta( name = "delivery.group.details.compare.online.installer.optimization.title" )
  TextKey COMPARE_ONLINE_INSTALLER_OPTIMIZATION_TITLE = new TextKey( );
}
