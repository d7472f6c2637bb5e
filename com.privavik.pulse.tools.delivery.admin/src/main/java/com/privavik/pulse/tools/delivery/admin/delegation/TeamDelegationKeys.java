/*
 * Declares the text and image keys that the team delegation screens read from configuration, each
 * a distinct TextKey or ImageKey instance tagged with its name through @KeyMeta. Callers look
 * values up by passing the constant itself, as in getConfiguration().get(DELEGATION_PAGE_TITLE),
 * so the constant's identity, not its Java name, selects the entry. Interface fields are
 * implicitly public, static and final, so each key is created once, when the interface is
 * initialized.
 */
package com.privavik.pulse.tools.delivery.admin.delegation;

import com.privavik.pulse.installer.annotation.ConsumedKeySet;
import com.privavik.pulse.installer.annotation.ImageKey;
import com.privavik.pulse.installer.annotation.KeyMeta;
import com.privavik.pulse.installer.annotation.TextKey;

public interface TeamDelegationKeys extends ConsumedKeySet {
	
	/**
	 * Page header keys, read by the details page in getPageTitle, getPageImage and getPageMessage;
	 * the image value is passed to Activator.getImage.
	 */
	@KeyMeta( name = "team.delegation.page.title")
	public static final TextKey DELEGATION_PAGE_TITLE = new TextKey();

	@KeyMeta( name = "team.delegation.page.image")
	public static final ImageKey DELEGATION_PAGE_IMAGE = new ImageKey();

	@KeyMeta( name = "team.delegation.page.message")
	public static final TextKey DELEGATION_PAGE_MESSAGE = new TextKey();
	
	/**
	 * Keys for the dialog that marks a package as principal, covering its title and its package
	 * and policy selection prompts.
	 */
	@KeyMeta( name = "team.delegation.mark.principal.dialog.select.package.header")
	public static final TextKey MARK_PRINCIPAL_DIALOG_SELECT_PACKAGE_HEADER = new TextKey();
	
	@KeyMeta( name = "team.delegation.mark.principal.dialog.select.package.message")
	public static final TextKey MARK_PRINCIPAL_DIALOG_SELECT_PACKAGE_MESSAGE = new TextKey();
	
	@KeyMeta( name = "team.delegation.mark.principal.dialog.select.policy.message")
	public static final TextKey MARK_PRINCIPAL_DIALOG_SELECT_POLICY_MESSAGE = new TextKey();
	
	@KeyMeta( name = "team.delegation.mark.principal.dialog.title")
	public static final TextKey MARK_PRINCIPAL_DIALOG_TITLE = new TextKey();

	@KeyMeta( name = "team.delegation.change.delegation.policy.dialog.title")
	public static final TextKey CHANGE_DELEGATION_POLICY_DIALOG_TITLE = new TextKey();
	
	/**
	 * Detail texts for principal and secondary packages, with a separate key for the secondary
	 * variant that includes a principal.
	 */
	@KeyMeta( name = "team.delegation.principal.details")
	public static final TextKey PACKAGE_DELEGATION_PRINCIPAL_DETAILS = new TextKey();

	@KeyMeta( name = "team.delegation.secondary.details")
	public static final TextKey PACKAGE_DELEGATION_SECONDARY_DETAILS = new TextKey();

	@KeyMeta( name = "team.delegation.secondary.details.with.principal")
	public static final TextKey PACKAGE_DELEGATION_SECONDARY_DETAILS_WITH_PRINCIPAL = new TextKey();
	
	/**
	 * Keys for the new secondary dialog: the title goes on the shell, the header is shown in bold,
	 * and the message is a MessageFormat pattern whose {0} receives the principal title.
	 */
	@KeyMeta( name = "team.delegation.new.secondary.dialog.title")
	public static final TextKey NEW_SECONDARY_DIALOG_TITLE = new TextKey();
	
	@KeyMeta( name = "team.delegation.new.secondary.dialog.header" )
	public static final TextKey NEW_SECONDARY_DIALOG_HEADER = new TextKey();
	
	@KeyMeta( name = "team.delegation.new.secondary.dialog.message" )
	public static final TextKey NEW_SECONDARY_DIALOG_MESSAGE = new TextKey();
	
	/**
	 * Actions come in pairs: an ImageKey for the icon and a TextKey for the tooltip.
	 */
	@KeyMeta( name = "team.delegation.change.delegation.policy.action.icon")
	public static final ImageKey CHANGE_DELEGATION_POLICY_ACTION_ICON = new ImageKey();

	@KeyMeta( name = "team.delegation.change.delegation.policy.action.tooltip")
	public static final TextKey CHANGE_DELEGATION_POLICY_ACTION_TOOLTIP = new TextKey();
	
	@KeyMeta( name = "team.delegation.migrate.to.principal.action.icon")
	public static final ImageKey MIGRATE_TO_PRINCIPAL_ACTION_ICON = new ImageKey();

	@KeyMeta( name = "team.delegation.migrate.to.principal.action.tooltip")
	public static final TextKey MIGRATE_TO_PRINCIPAL_ACTION_TOOLTIP = new TextKey();
	
	@KeyMeta( name = "team.delegation.migrate.to.secondary.action.icon")
	public static final ImageKey MIGRATE_TO_SECONDARY_ACTION_ICON = new ImageKey();

	@KeyMeta( name = "team.delegation.migrate.to.secondary.action.tooltip")
	public static final TextKey MIGRATE_TO_SECONDARY_ACTION_TOOLTIP = new TextKey();
	
	@KeyMeta( name = "team.delegation.make.principal.package.standalone.icon")
	public static final ImageKey MAKE_PRINCIPAL_PACKAGE_STANDALONE_ICON = new ImageKey();

	@KeyMeta( name = "team.delegation.make.principal.package.standalone.tooltip")
	public static final TextKey MAKE_PRINCIPAL_PACKAGE_STANDALONE_TOOLTIP = new TextKey();
	
	@KeyMeta( name = "team.delegation.make.secondary.package.standalone.icon")
	public static final ImageKey MAKE_SECONDARY_PACKAGE_STANDALONE_ICON = new ImageKey();

	@KeyMeta( name = "team.delegation.make.secondary.package.standalone.tooltip")
	public static final TextKey MAKE_SECONDARY_PACKAGE_STANDALONE_TOOLTIP = new TextKey();
	
	/**
	 * The standalone confirmation dialogs share one title key but use separate messages for
	 * secondary and principal packages.
	 */
	@KeyMeta( name = "team.delegation.make.package.standalone.dialog.title")
	public static final TextKey MAKE_PACKAGE_STANDALONE_DIALOG_TITLE = new TextKey();
	
	@KeyMeta( name = "team.delegation.make.secondary.package.standalone.dialog.message")
	public static final TextKey MAKE_SECONDARY_PACKAGE_STANDALONE_DIALOG_MESSAGE = new TextKey();

	@KeyMeta( name = "team.delegation.make.principal.package.standalone.dialog.message")
	public static final TextKey MAKE_PRINCIPAL_PACKAGE_STANDALONE_DIALOG_MESSAGE = new TextKey();
	
	/**
	 * Icon, tooltip, title and message for changing a package's principal.
	 */
	@KeyMeta( name = "team.delegation.change.principal.package.icon" )
	public static final ImageKey CHANGE_PRINCIPAL_PACKAGE_ICON = new ImageKey();
	
	@KeyMeta( name = "team.delegation.change.principal.package.tooltip" )
	public static final TextKey CHANGE_PRINCIPAL_PACKAGE_TOOLTIP = new TextKey();
	
	@KeyMeta( name = "team.delegation.change.principal.package.title" )
	public static final TextKey CHANGE_PRINCIPAL_PACKAGE_TITLE = new TextKey();
	
	@KeyMeta( name = "team.delegation.change.principal.package.message" )
	public static final TextKey CHANGE_PRINCIPAL_PACKAGE_MESSAGE = new TextKey();
	
	@KeyMeta( name = "team.delegation.package.deleted.image" )
	public static final ImageKey DELEGATION_PACKAGE_DELETED_IMAGE = new ImageKey();
}
