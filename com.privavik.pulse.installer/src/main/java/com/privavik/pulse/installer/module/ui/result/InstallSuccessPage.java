/*
 * Shows the closing page of a successful installation, built from localized texts and an image,
 * with a checkbox whose state is mirrored into shouldLaunch so the caller can read the user's
 * choice through shouldLaunch() once the page is done.
 */
package com.privavik.pulse.installer.module.ui.result;

import com.privavik.pulse.client.trans.ui.TransCheckbox;
import com.privavik.pulse.client.trans.ui.TransLabel;
import com.privavik.pulse.installer.container.ui.base.TitledContentPage;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;

/**
 * Tells that the installation succeeded and asks whether to start the installed software.
 */
public class InstallSuccessPage extends TitledContentPage {

	/**
	 * Starts true, so the checkbox is ticked when first shown; the listener keeps the field equal
	 * to the checkbox from then on.
	 */
	protected boolean shouldLaunch = true;

	public InstallSuccessPage() {
		super(InstallSuccessKeys.TITLE);
	}

	@Override
	protected void createBodyContents(Composite parent) {
		TransLabel description = getToolkit().createLocalizedMessageLabel(parent, InstallSuccessKeys.DESCRIPTION);
		// The toolkit can return null for a message label, so the width adjustment runs only when
		// a label was made.
		if (description != null) {
			getToolkit().adjustForFullWidth(description);
		}
		TransLabel image = getToolkit().createLocalizedImageLabel(parent, InstallSuccessKeys.IMAGE);
		image.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, true));
		TransLabel message = getToolkit().createLocalizedMessageLabel(parent, InstallSuccessKeys.MESSAGE);
		if (message != null) {
			getToolkit().makeBold(message);
			message.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false));
		}
		// Declared final so the anonymous listener below can read the checkbox's selection.
		final TransCheckbox launch = getToolkit().createLocalizedCheckbox("launch", parent, InstallSuccessKeys.LAUNCH);
		launch.setSelection(shouldLaunch);
		launch.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The field is updated on each selection event, so it holds the last choice even
				// when the widgets are gone.
				shouldLaunch = launch.getSelection();
			}
		});
	}

	/**
	 * Whether the user wants the installed software started.
	 */
	public boolean shouldLaunch() {
		return shouldLaunch;
	}

	@Override
	public boolean canGoBack() {
		// Back navigation is disabled on this result page.
		return false;
	}
}
