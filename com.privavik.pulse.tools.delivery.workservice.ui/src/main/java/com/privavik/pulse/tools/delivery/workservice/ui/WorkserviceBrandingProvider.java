/*
 * Supplies fixed branding values for the transaction dialogs: a light blue contents background, a
 * common indent of 10, and message dialog icons loaded by file name through Activator. Most other
 * hooks return null or 0. The same object serves as both the dialog branding and its own parent
 * branding.
 */
package com.privavik.pulse.tools.delivery.workservice.ui;

import com.privavik.pulse.client.trans.ui.ITransBrandingProvider;
import com.privavik.pulse.client.trans.ui.ITransDialogBrandingProvider;
import com.privavik.pulse.tools.delivery.workservice.ui.internal.Activator;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;

public class WorkserviceBrandingProvider implements ITransDialogBrandingProvider, ITransBrandingProvider {
    
    public WorkserviceBrandingProvider() {
    }

    /**
     * Returns itself, so callers that ask for the parent branding get this same object with the
     * same values.
     */
    public ITransBrandingProvider getParentBranding() {
        return this;
    }

    public Image getButtonBarBackgroundImage() {
        return null;
    }

    public int getButtonBarPlacementHeight() {
        return 0;
    }

    public int getButtonBarTopMargin() {
        return 0;
    }

    public RGB getContentsBackground() {
        // Light blue background for dialog contents; a new RGB object is returned on each call.
        return new RGB(230, 245, 255);
    }

    public RGB getButtonBarBackground() {
        return null;
    }

    public int getMinimumButtonWidth() {
        return 0;
    }

    public String getCancelButtonLabel() {
        return null;
    }

    public String getOKButtonLabel() {
        return null;
    }

    public String getNoButtonLabel() {
        return null;
    }

    public String getYesButtonLabel() {
        return null;
    }
    
    /**
     * Maps a MessageDialog kind to an image by file name; the three question-style kinds share one
     * image, and any other kind, such as MessageDialog.NONE, gets null.
     */
    public Image getMessageDialogImage(int kind) {
        switch (kind) {
        case MessageDialog.ERROR:
            // The image is looked up through the plug-in Activator's getImage by name, so each
            // file name must exist in that plug-in.
            return Activator.getInstance().getImage("error48.png");
            
        case MessageDialog.INFORMATION:
            return Activator.getInstance().getImage("info48.png");
            
        case MessageDialog.QUESTION:
        case MessageDialog.CONFIRM:
        case MessageDialog.QUESTION_WITH_CANCEL:
            return Activator.getInstance().getImage("question48.png");
            
        case MessageDialog.WARNING:
            return Activator.getInstance().getImage("warning48.png");
            
        default:
            return null;
        }
    }
    
    public Image getBackgroundImage() {
        return null;
    }

    /**
     * The only layout value here that is not zero: a common indent of 10.
     */
    public int getCommonIndent() {
        return 10;
    }

    public Image getRadioButtonImage(boolean selected, boolean enabled) {
        return null;
    }

    public Image getCheckboxImage(boolean checked, boolean enabled) {
        return null;
    }

}
