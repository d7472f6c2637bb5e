/*
 * An install success page that adds two ticked-by-default checkboxes, one for starting the admin
 * tool at login and one for launching it now. Selection listeners copy each box's state into a
 * page field. When the user moves forward, goForward writes the auto-start choice into the RCP
 * context and the launch choice into the admin tool context.
 */
package com.privavik.pulse.installer.admintool.delivery.modules;

import com.privavik.pulse.client.trans.ui.ITransBrandingProvider;
import com.privavik.pulse.client.trans.ui.TransCheckbox;
import com.privavik.pulse.client.trans.ui.TransComposite;
import com.privavik.pulse.client.trans.ui.TransLabel;
import com.privavik.pulse.installer.admintool.delivery.contexts.IDeliveryAdminToolContext;
import com.privavik.pulse.installer.admintool.delivery.contexts.IDeliveryAdminToolRCPContext;
import com.privavik.pulse.installer.admintool.delivery.processors.DeliveryAdminRCPToolKeys;
import com.privavik.pulse.installer.context.ui.base.IShellBrandingContext;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.module.ui.result.InstallSuccessKeys;
import com.privavik.pulse.installer.module.ui.result.InstallSuccessPage;

import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

public class DeliveryAdminToolRCPSuccessPage extends InstallSuccessPage {

	/**
	 * Starts as true to match the checkbox, which createBodyContents ticks with
	 * setSelection(true). SWT does not fire a selection event for that call, so the listener never
	 * sets this initial value.
	 */
	private boolean shouldAutoStart = true;

	@Override
	public void createBodyContents(Composite parent) {
	((GridLayout) parent.getLayout()).verticalSpacing = 0;
	// This label is laid out only if the toolkit returns one.
	TransLabel message1 = getToolkit().createLocalizedMessageLabel(parent, InstallSuccessKeys.DESCRIPTION);
	if (message1 != null) {
		message1.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		getToolkit().adjustForFullWidth(message1);
	}
	
	//add image
	TransLabel label = getToolkit().createLocalizedImageLabel(parent, InstallSuccessKeys.IMAGE);
	label.setLayoutData(new GridData(SWT.CENTER, SWT.BOTTOM, true, true));
	getToolkit().adjustForFullWidth(label);
	
	TransLabel label2 = getToolkit().createLocalizedMessageLabel(parent, InstallSuccessKeys.MESSAGE);
	label2.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false));
	label2.setDropEffect(true);
	
	FontData data[] = label2.getFont().getFontData();
	// Builds a bold copy of the label's current font from its first FontData entry. It keeps the
	// same face name and height.
	final Font boldFont = new Font(label2.getDisplay(), data[0].getName(), data[0].getHeight(), SWT.BOLD);
	label2.setFont(boldFont);
	// SWT fonts hold native resources that garbage collection does not free, so the bold font is
	// disposed together with the label that uses it.
	label2.addDisposeListener(new DisposeListener() {
		@Override
		public void widgetDisposed(DisposeEvent e) {
			boldFont.dispose();
		}
	});
	getToolkit().adjustForFullWidth(label2);

	//add option pane
	TransComposite optionsPane = new TransComposite("signingLaunchOptions", (ITransBrandingProvider)getContextProvider().getContext(IShellBrandingContext.class), parent);
	GridLayout layout = new GridLayout(1, false);
	layout.marginHeight = 0;
	layout.marginWidth = 0;
	optionsPane.setLayout(layout);
	GridData gd = new GridData(SWT.CENTER, SWT.TOP, true, true);
	// The gap above the options pane is 8 pixels on every OS except macOS, where it is 4.
	if (!Platform.getOS().equals(Platform.OS_MACOSX)) {
		gd.verticalIndent = 8;
	}
	else {
		gd.verticalIndent = 4;
	}
	optionsPane.setLayoutData(gd);
	
	final TransCheckbox autoStartButton = 
			getToolkit().createLocalizedCheckbox("autoStart", optionsPane, DeliveryAdminRCPToolKeys.ADMIN_TOOL_LAUNCH_AT_LOGIN);
	autoStartButton.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, true, true));
	autoStartButton.addSelectionListener(new SelectionAdapter() {
		@Override
		public void widgetSelected(SelectionEvent e) {
			shouldAutoStart = autoStartButton.getSelection();
		}
	});
	autoStartButton.setSelection(true);
		
	final TransCheckbox launchButton = 
			getToolkit().createLocalizedCheckbox("launch", optionsPane, InstallSuccessKeys.LAUNCH);
	launchButton.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, true, true));
	launchButton.addSelectionListener(new SelectionAdapter() {
		@Override
		public void widgetSelected(SelectionEvent e) {
			// Writes the inherited launch field. goForward reads the launch choice through the
			// inherited shouldLaunch().
			shouldLaunch = launchButton.getSelection();
		}
	});
	// Ticked initially, like the auto-start box. The launch field's initial value comes from the
	// superclass, not from this call.
	launchButton.setSelection(true);
	}

	public boolean shouldAutoStart() {
		return shouldAutoStart;
	}

	@Override
	public SequenceResult goForward() {
		// The two choices go to different contexts: auto-start to the RCP context, launch to the
		// admin tool context. Both contexts must be available from the provider here.
		IDeliveryAdminToolRCPContext rcpContext = getContextProvider().getContext(IDeliveryAdminToolRCPContext.class);
		rcpContext.setShouldAutoStart(shouldAutoStart());
		IDeliveryAdminToolContext adminToolContext = getContextProvider().getContext(IDeliveryAdminToolContext.class);
		adminToolContext.setShouldLaunch(shouldLaunch());
		
		// Always moves forward, since there is nothing on this page to validate.
		return SequenceResult.createNext();
	}
	
	

}
