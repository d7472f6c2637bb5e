/*
 * Holds a branding provider built from the dashboard plus a title and message, and on run opens a
 * branded information dialog over the parent's current shell.
 */
package com.privavik.pulse.tools.delivery.admin.pages.system;

import com.privavik.pulse.client.trans.ui.TransMessageDialog;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;
import com.privavik.pulse.tools.delivery.admin.pages.TransDialogBrandingProvider;

import org.eclipse.swt.widgets.Composite;

public class OpenTransInformationRunnable implements Runnable {

	private final String infoTitle;
	private final TransDialogBrandingProvider branding;
	private final String infoMessage;
	private final Composite parent;

	public OpenTransInformationRunnable(IAdminDashboard dashboard, Composite parent, String infoTitle, String infoMessage) {
		this.parent = parent;
		this.infoTitle = infoTitle;
		this.branding = new TransDialogBrandingProvider(dashboard);
		this.infoMessage = infoMessage;
	}

	public void run() {
		// The shell is fetched here rather than stored, and SWT requires this call on the UI
		// thread.
		TransMessageDialog.openInformation(branding, parent.getShell(), infoTitle, infoMessage);
	}
}
