/*
 * Extends branding with the dialog look: button bar image, placement, margin and colour, contents
 * colour, minimum button width, the labels of the OK, Cancel, Yes and No buttons, and message
 * images per kind.
 */
package com.privavik.pulse.client.trans.ui;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;

public interface ITransDialogBrandingProvider extends ITransBrandingProvider {
	public ITransBrandingProvider getParentBranding();

	public Image getButtonBarBackgroundImage();

	public int getButtonBarPlacementHeight();

	public int getButtonBarTopMargin();

	public RGB getButtonBarBackground();

	public RGB getContentsBackground();

	public int getMinimumButtonWidth();

	public String getCancelButtonLabel();

	public String getOKButtonLabel();

	public String getNoButtonLabel();

	public String getYesButtonLabel();

	/** @param kind a MessageDialog kind (ERROR, WARNING, ...) */
	public Image getMessageDialogImage(int kind);
}
