/*
 * Text input dialog whose entry field is a multi-line box that wraps and scrolls. It takes the
 * same arguments as the base input dialog.
 */
package com.privavik.pulse.tools.delivery.admin.pages.outgoing;

import com.privavik.pulse.client.trans.ui.ITransDialogBrandingProvider;
import com.privavik.pulse.client.trans.ui.TransInputDialog;
import com.privavik.pulse.client.trans.ui.TransText;

import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Shell;

class MultiLineTransInputDialog extends TransInputDialog {
    
    public MultiLineTransInputDialog(ITransDialogBrandingProvider dialogBranding,
            Shell parentShell, String dialogTitle, String dialogMessage,
            String initialValue, IInputValidator validator) {
        
        super(dialogBranding, parentShell, dialogTitle, dialogMessage, initialValue, validator);
    }
    
    @Override
    protected int getInputTextStyle() {        
        // Replaces the base class's input style with the wrapping, scrolling style constants from
        // TransText.
        return TransText.getStyleConstantsForAutoWrapWithScrolling();                
    }
    
    @Override
    protected GridData getTextLayoutData() {              
        // Fills and grows in both directions with the dialog, starting from a preferred height of
        // 75 pixels.
        GridData gd = new GridData (SWT.FILL, SWT.FILL, true, true);
        gd.heightHint = 75;
        return gd;
    }    

}
