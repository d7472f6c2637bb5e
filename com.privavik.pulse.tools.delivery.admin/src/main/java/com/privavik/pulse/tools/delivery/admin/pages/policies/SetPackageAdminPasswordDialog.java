/*
 * A variant of the package admin password dialog that sets a password, with a fixed English title,
 * message and OK label. Unlike the policy pages, these strings are literals, not configuration
 * lookups, and all other behaviour comes from PackageAdminPasswordDialog.
 */
package com.privavik.pulse.tools.delivery.admin.pages.policies;

import com.privavik.pulse.client.trans.ui.ITransDialogBrandingProvider;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;

import org.eclipse.swt.widgets.Shell;

public class SetPackageAdminPasswordDialog extends PackageAdminPasswordDialog {
	public SetPackageAdminPasswordDialog( ITransDialogBrandingProvider dialogBrandingProvider, IAdminDashboard dashboard, Shell parentShell ) {
		super( dialogBrandingProvider, dashboard, parentShell );
	}
	
	@Override
	protected String getDialogTitle() {
		return "Set Admin Password";
	}
	
	@Override
	protected String getMessage() {
		return "Set the password for the package administrator";
	}
	
	@Override
	protected String getOkButtonLabel() {
		return "Set Password";
	}
}
