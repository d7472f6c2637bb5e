/*
 * Wraps the arguments needed to show a branded error dialog so it can be handed off as a Runnable;
 * run opens it over the parent composite's shell.
 */
package com.privavik.pulse.tools.delivery.admin.pages.system;

import com.privavik.pulse.client.trans.ui.TransMessageDialog;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;
import com.privavik.pulse.tools.delivery.admin.pages.TransDialogBrandingProvider;

import org.eclipse.swt.widgets.Composite;

public class OpenTransErrorRunnable implements Runnable {

	private final String errorTitle;
	private final TransDialogBrandingProvider branding;
	private final String errorMessage;
	private final Composite parent;

	public OpenTransErrorRunnable(IAdminDashboard dashboard, Composite parent, String errorTitle, String errorMessage) {
		this.parent = parent;
		this.errorTitle = errorTitle;
		this.branding = new TransDialogBrandingProvider(dashboard);
		this.errorMessage = errorMessage;
	}

	public void run() {
		// getShell is an SWT widget call, so run must execute on the UI thread.
		TransMessageDialog.openError(branding, parent.getShell(), errorTitle, errorMessage);
	}
}
