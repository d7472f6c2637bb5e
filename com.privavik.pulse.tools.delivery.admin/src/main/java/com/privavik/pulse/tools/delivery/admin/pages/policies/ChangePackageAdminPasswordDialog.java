/*
 * Turns the package admin password dialog into a change-password dialog. It supplies a fixed
 * English title, message and OK-button label, and passes its constructor arguments straight to the
 * superclass.
 */
package com.privavik.pulse.tools.delivery.admin.pages.policies;

import com.privavik.pulse.client.trans.ui.ITransDialogBrandingProvider;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;

import org.eclipse.swt.widgets.Shell;

public class ChangePackageAdminPasswordDialog extends PackageAdminPasswordDialog {

	public ChangePackageAdminPasswordDialog(ITransDialogBrandingProvider branding,
			IAdminDashboard dashboard, Shell parentShell) {
		super(branding, dashboard, parentShell);
	}

	@Override
	protected String getDialogTitle() {
		return "Change Admin Password";
	}

	@Override
	protected String getMessage() {
		return "Change the password for the package administrator";
	}

	@Override
	protected String getOkButtonLabel() {
		return "Change";
	}
}
