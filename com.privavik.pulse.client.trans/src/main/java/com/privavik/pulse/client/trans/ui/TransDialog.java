/*
 * Applies a dialog branding to a JFace dialog by overriding its creation steps. Once the standard
 * contents exist, the shell takes the branded background and passes it down to its children. The
 * button bar gets its branded background, image, minimum height and top margin, and each created
 * button is widened to the minimum width. getBranding hands widgets the branding that the dialog
 * branding points to.
 */
package com.privavik.pulse.client.trans.ui;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * Dialog in the colours of its dialog branding: the contents background, the button bar
 * background and image, and buttons at least the minimum button width wide.
 */
public class TransDialog extends Dialog implements ITransBackgroundContributor {
	private final ITransDialogBrandingProvider dialogBranding;

	public TransDialog(ITransDialogBrandingProvider dialogBranding, Shell parentShell) {
		super(parentShell);
		this.dialogBranding = dialogBranding;
	}

	public ITransDialogBrandingProvider getDialogBranding() {
		return dialogBranding;
	}

	public ITransBrandingProvider getBranding() {
		return dialogBranding.getParentBranding();
	}

	@Override
	protected Control createContents(Composite parent) {
		// Colouring after super.createContents means every control already exists and inherits the
		// colour through INHERIT_DEFAULT.
		Control contents = super.createContents(parent);
		Color background = color(dialogBranding.getContentsBackground());
		if (background != null) {
			getShell().setBackground(background);
			getShell().setBackgroundMode(SWT.INHERIT_DEFAULT);
		}
		return contents;
	}

	@Override
	protected Control createButtonBar(Composite parent) {
		Control bar = super.createButtonBar(parent);
		Color background = color(dialogBranding.getButtonBarBackground());
		if (background != null)
			bar.setBackground(background);
		if (dialogBranding.getButtonBarBackgroundImage() != null)
			bar.setBackgroundImage(dialogBranding.getButtonBarBackgroundImage());
		// Only ever grows the bar: a computed 40 with a placement height of 60 gives 60, while a
		// computed 70 keeps 70. It applies only when the bar's layout data is GridData.
		if (dialogBranding.getButtonBarPlacementHeight() > 0 && bar.getLayoutData() instanceof GridData)
			((GridData) bar.getLayoutData()).heightHint = Math.max(bar.computeSize(SWT.DEFAULT, SWT.DEFAULT).y, dialogBranding.getButtonBarPlacementHeight());
		if (dialogBranding.getButtonBarTopMargin() > 0 && bar.getLayoutData() instanceof GridData)
			((GridData) bar.getLayoutData()).verticalIndent = dialogBranding.getButtonBarTopMargin();
		return bar;
	}

	@Override
	protected Button createButton(Composite parent, int id, String label, boolean defaultButton) {
		Button button = super.createButton(parent, id, label, defaultButton);
		if (button.getLayoutData() instanceof GridData) {
			GridData data = (GridData) button.getLayoutData();
			// Never narrows a button: a hint of 75 with a minimum of 90 becomes 90.
			data.widthHint = Math.max(data.widthHint, dialogBranding.getMinimumButtonWidth());
		}
		return button;
	}

	/** The contents background of the dialog branding, or that of the shell when it has none. */
	public Color getBackground() {
		Color background = color(dialogBranding.getContentsBackground());
		if (background != null)
			return background;
		// When the branding gives no colour and the shell does not exist yet, this returns null.
		return getShell() != null ? getShell().getBackground() : null;
	}

	static Color color(RGB rgb) {
		// A null RGB means the branding has no colour, and the callers then skip that colour.
		return rgb == null ? null : new Color(rgb);
	}
}
