/*
 * Placeholder details page whose contents are a single centered label reading "Stub Details",
 * registered under the automation ID prefix "stub".
 */
package com.privavik.pulse.tools.delivery.admin.pages;

import com.privavik.pulse.client.trans.ui.TransLabel;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;

public class StubPage extends ConsoleDetailsPage {

	public StubPage(Composite parent, IAdminDashboard dashboard) {
		super("stub", parent, dashboard);
	}

	@Override
	public void createContents() {
		TransLabel transLabel = new TransLabel(branding, this);
		transLabel.setText("Stub Details");
		transLabel
				.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, true));
		// Enlarges the label's font through the page toolkit, passing 12 as the size argument,
		// after text and layout are set.
		getToolkit().growFont(transLabel, 12);
	}

}
