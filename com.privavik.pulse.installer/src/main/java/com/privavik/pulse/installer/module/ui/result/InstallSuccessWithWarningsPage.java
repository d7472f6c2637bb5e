/*
 * Shows the result page for an installation that succeeded with warnings: a localized message,
 * then one full-width label per warning status read from IInstallerWarningContext.
 */
package com.privavik.pulse.installer.module.ui.result;

import com.privavik.pulse.client.trans.ui.TransLabel;
import com.privavik.pulse.installer.container.ui.base.TitledContentPage;
import com.privavik.pulse.installer.context.InstallerContextProvider;
import com.privavik.pulse.installer.context.base.IInstallerWarningContext;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.swt.widgets.Composite;

/**
 * Tells that the installation succeeded and lists the warnings it gave.
 */
public class InstallSuccessWithWarningsPage extends TitledContentPage {

	public InstallSuccessWithWarningsPage() {
		super(InstallSuccessWithWarningsKeys.TITLE);
	}

	@Override
	protected void createBodyContents(Composite parent) {
		TransLabel message = getToolkit().createLocalizedMessageLabel(parent, InstallSuccessWithWarningsKeys.MESSAGE);
		if (message != null) {
			getToolkit().adjustForFullWidth(message);
		}
		// Warnings are shown as direct labels holding the status message text, not as localized
		// keys. An empty warning list leaves only the message.
		for (IStatus warning : InstallerContextProvider.frameworkContext(getContextProvider(), IInstallerWarningContext.class)
				.getWarnings()) {
			getToolkit().adjustForFullWidth(getToolkit().createDirectLabel(parent, warning.getMessage()));
		}
	}

	@Override
	public boolean canGoBack() {
		// As on the plain success page, back navigation is disabled.
		return false;
	}
}
