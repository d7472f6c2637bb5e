/*
 * Shows the text passed to setContent in a read-only, wrapping, scrollable field, with no button
 * bar, placed lower on screen depending on where it was opened from. setContent must be called
 * with a non-null value before open, because createDialogArea copies the content into the field
 * once, and SWT's Text.setText rejects null. initializeBounds then moves the default position down
 * by an offset chosen from the from argument.
 */
package com.privavik.pulse.tools.delivery.admin.modules.success;

import com.privavik.pulse.client.trans.ui.ITransBrandingProvider;
import com.privavik.pulse.client.trans.ui.TransComposite;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class SDCSuccessDetailsDialog extends Dialog {

	private Text description;
	private String content;
	private ITransBrandingProvider branding;
	
	// where the event is triggered form
	private String from;
	/**
	 * Matched with equals in initializeBounds, so any other from value, including null, gives no
	 * shift.
	 */
	public static String FROM_WIZARD = "wizard";
	public static String FROM_SETTINGS = "settings";
	

	public SDCSuccessDetailsDialog(ITransBrandingProvider branding, Shell parentShell, String from) {
		super(parentShell);		
		this.branding = branding;
		this.from = from;
	}
	
	protected Control createDialogArea(Composite parent) {		
		Composite container = new TransComposite("messagedialog", getBranding(), parent);

		container.setLayout(createGridLayout());
		// Together with the text's 400 by 110 hint, these sizes set the preferred size used for
		// the dialog's initial size.
		GridData gd = new GridData(GridData.FILL_BOTH);
		gd.widthHint = 400;
		gd.minimumHeight = 100;
		container.setLayoutData(gd);

		applyDialogFont(container);
		
		description = new Text(container, SWT.WRAP | SWT.V_SCROLL | SWT.READ_ONLY | SWT.MULTI);
        gd = new GridData(SWT.FILL, SWT.FILL, true, true);
        gd.widthHint = 400;
        gd.heightHint = 110;
        description.setLayoutData(gd);
		description.setText(content);

		// Applied a second time because the first call ran before the text field existed.
		applyDialogFont(container);

	    return container;	
	}

	/**
	 * Returns the branding provider
	 * @return the branding provider
	 */
	private ITransBrandingProvider getBranding() {
		return this.branding;
	}

	/**
	 * Sets the dialog's message content
	 * @param content
	 */
	public void setContent(String content) {
		this.content = content;
	}
	
	/**
	 * Creates a two-column grid layout without margins.
	 *
	 * @return GridLayout a new grid layout
	 */
	private GridLayout createGridLayout() {
		// Two columns are declared, but the container holds only the text field, so it sits in the
		// first column.
		GridLayout gridLayout = new GridLayout(2, false);
		gridLayout.marginWidth = 0;
		gridLayout.marginHeight = 0;
		gridLayout.marginBottom = 0;
		gridLayout.marginLeft = 0;
		gridLayout.marginRight = 0;
		gridLayout.marginTop = 0;
		gridLayout.horizontalSpacing = 0;
		gridLayout.verticalSpacing = 10;

		return gridLayout;
	}

	@Override
	protected Control createButtonBar(Composite parent) {		
		// Returning null means no button bar and no OK or Cancel buttons are created.
		return null;
	}
	
	@Override
	protected void initializeBounds() {
	    Shell shell = getShell();
		if (shell != null) {
			Point initialSize = getInitialSize();
			Point initialLocation = getInitialLocation(initialSize);
			
			// move the dialog down depending on where it was opened from
			int heightShift = 0;
			// Example: a dialog whose default top is 200 moves to 510 from "settings" and to 410
			// from "wizard"; getConstrainedShellBounds then pulls it back inside the display if it
			// overflows.
			if (FROM_SETTINGS.equals(from)) {
				heightShift = 310;
			} else if (FROM_WIZARD.equals(from)) {
				heightShift = 210;
			}
			Rectangle bounds = new Rectangle(initialLocation.x, initialLocation.y + heightShift, initialSize.x, initialSize.y);
			
			shell.setBounds(getConstrainedShellBounds(bounds));
		}
	}
}
