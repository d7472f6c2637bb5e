package com.privavik.pulse.tools.delivery.admin.internal;

import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;
import com.privavik.pulse.tools.delivery.admin.pages.TransDialogBrandingProvider;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;

/**
 * Asks the user for the proxy host, port and credentials. run() opens the dialog on the calling
 * (UI) thread; the values are valid only when the user confirmed it.
 */
public class ConfigureProxyCredentials implements Runnable {

	private final Shell shell;
	private final IAdminDashboard dashboard;
	private DeliveryInstallerProxyConfigurationDialog dialog;
	private boolean valid;

	public ConfigureProxyCredentials(Shell shell, IAdminDashboard dashboard) {
		this.shell = shell;
		this.dashboard = dashboard;
	}

	public void run() {
		dialog = new DeliveryInstallerProxyConfigurationDialog(new TransDialogBrandingProvider(dashboard), shell);
		valid = dialog.open() == Window.OK;
	}

	public boolean isValid() {
		return valid;
	}

	public String getProxyServer() {
		return dialog.getProxyServer();
	}

	public String getProxyPort() {
		return dialog.getProxyServerPort();
	}

	public String getProxyUser() {
		return dialog.getUserName();
	}

	public String getProxySecret() {
		return dialog.getSecret();
	}

	public boolean isSystemProxy() {
		return dialog.isSystemProxy();
	}
}
