/*
 * Shows a message and a checkbox asking whether to start the installed software, and keeps the
 * answer in a field that callers read through shouldLaunch. The field starts true, so the box is
 * ticked until the user clears it, and the listener copies every change back into the field.
 */
package com.privavik.pulse.installer.module.ui.message;

import com.privavik.pulse.client.trans.ui.TransCheckbox;
import com.privavik.pulse.client.trans.ui.TransLabel;
import com.privavik.pulse.installer.container.ui.base.TitledContentPage;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;

/**
 * Offers to start the installed software.
 */
public class BlueprintLaunchPage extends TitledContentPage {

	private boolean shouldLaunch = true;

	public BlueprintLaunchPage() {
		super(BlueprintLaunchKeys.TITLE);
	}

	@Override
	protected void createBodyContents(Composite parent) {
		TransLabel message = getToolkit().createLocalizedMessageLabel(parent, BlueprintLaunchKeys.MESSAGE);
		if (message != null) {
			getToolkit().adjustForFullWidth(message);
		}
		final TransCheckbox launch = getToolkit().createLocalizedCheckbox("launch", parent, BlueprintLaunchKeys.LAUNCH);
		launch.setSelection(shouldLaunch);
		launch.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				shouldLaunch = launch.getSelection();
			}
		});
	}

	public boolean shouldLaunch() {
		return shouldLaunch;
	}
}
