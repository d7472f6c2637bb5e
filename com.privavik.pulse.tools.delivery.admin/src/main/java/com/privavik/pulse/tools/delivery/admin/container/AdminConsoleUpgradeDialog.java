/*
 * Shows a bordered welcome area holding one configured image, titles the shell "Welcome", and
 * offers two buttons. Pressing the OK button opens a configured new-and-noteworthy URL in a
 * browser, then hands over to the inherited button handling. The image path and the URL both come
 * from the dashboard's configuration, so the dashboard given to the constructor must be configured
 * before the dialog area is built.
 */
package com.privavik.pulse.tools.delivery.admin.container;

import com.privavik.pulse.client.trans.ui.ITransDialogBrandingProvider;
import com.privavik.pulse.client.trans.ui.TransComposite;
import com.privavik.pulse.client.trans.ui.TransDialog;
import com.privavik.pulse.client.trans.ui.TransLabel;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import org.eclipse.core.runtime.URIUtil;
import com.privavik.pulse.installer.module.ui.result.BrowserServices;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;

import java.util.logging.Level;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class AdminConsoleUpgradeDialog extends TransDialog {
	
	/**
	 * Used only to read configuration: the image path when the area is built and the URL when OK
	 * is pressed.
	 */
	private IAdminDashboard dashboard;
	
	private Button okButton;
	
	protected AdminConsoleUpgradeDialog(IAdminDashboard dashboard, ITransDialogBrandingProvider branding, Shell shell) {
		super(branding, shell);
		this.dashboard = dashboard;		
	}
	
	@Override
	protected void buttonPressed(int buttonId) {
		// Only the OK id opens the browser. Any failure, such as a bad or missing URI string or
		// the browser call throwing, is logged as a warning and swallowed, so the dialog still
		// goes on to close.
		if (buttonId == IDialogConstants.OK_ID) {
			try {
                BrowserServices.openURL(URIUtil.fromString(dashboard.getConfiguration().get(AdminConsoleKeys.COMMON_NEW_AND_NOTEWORTHY_PATH_URL)).toURL());
            } catch (Exception e) {
                DeliveryLog.io().log(Level.WARNING, "Can no show new and noteworthy", e);
            }
		}
		// Runs for every button id, so both buttons still get the base dialog's normal handling
		// after the optional browser step.
		super.buttonPressed(buttonId);
	}
	
	@Override
	protected void configureShell(Shell shell) {
	    super.configureShell(shell);
	    shell.setText("Welcome");
	}
	
	/**
	 * Two columns of unequal width, with the generic margins zeroed and 12 pixels set on each side
	 * instead, and no spacing between cells. Only one label is added to the root, so only the
	 * first column is used.
	 */
	private GridLayout createGridLayout() {
		GridLayout layout = new GridLayout(2, false);
		
		layout.marginWidth = 0;
		layout.marginHeight = 0;		
		layout.marginBottom = 12;
		layout.marginLeft = 12;
		layout.marginRight = 12;
		layout.marginTop = 12;
		
		layout.horizontalSpacing = 0;
		layout.verticalSpacing = 0;
				
		return layout;
	}
	
    @Override
	protected void createButtonsForButtonBar(Composite parent) {
	    ((GridLayout) parent.getLayout()).makeColumnsEqualWidth = false;

        // Marked as the default button, so Enter triggers the browser path.
        okButton = createButton(parent, IDialogConstants.OK_ID, "Show me what is new",
                                true);
        okButton.setEnabled(true);

        // The dismissing button carries the branding's OK label but returns CANCEL_ID, so it
        // closes the dialog without opening the URL.
        createButton(parent, IDialogConstants.CANCEL_ID,
                     getDialogBranding().getOKButtonLabel(), false);
	}
	
    @Override
	protected Control createDialogArea(Composite parent) {
		// Created from a file path taken from configuration. This dialog owns the native image and
		// frees it through the dispose listener below.
		final Image image = new Image(Display.getDefault(), dashboard.getConfiguration().get(AdminConsoleKeys.COMMON_UPGRADE_DIALOG_IMAGE));
		
		TransComposite root = new TransComposite("sdc.upgrade.contents", getBranding(), parent, SWT.BORDER);
		root.setLayout(createGridLayout());		
		GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		// Reserves 20 pixels beyond the image height. For example, a 300-pixel-high image gives a
		// height hint of 320.
		gridData.heightHint = image.getImageData().height + 20; // paddings 
		root.setLayoutData(gridData);
		
		TransLabel imageLabel = new TransLabel(getBranding(), root);
		imageLabel.setImage(image);
		// Ties the image's lifetime to the root composite; without this the native image would
		// stay allocated after every time the dialog is shown.
		root.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				image.dispose();
			}
		});
		imageLabel.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false));

		return root;
	}		
}
