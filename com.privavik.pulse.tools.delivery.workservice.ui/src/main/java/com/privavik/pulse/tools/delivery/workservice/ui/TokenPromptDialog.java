/*
 * Modal JFace dialog that asks for a token and a masked passphrase for the server URL given to the
 * constructor. Every edit in either field checks both fields, shows an error decoration beside
 * each empty one, and enables OK only when both hold text. Pressing OK copies both texts into
 * fields before the dialog closes, so getToken and getPassphrase return values only after OK and
 * stay null after Cancel. OK starts disabled because both fields start empty and no edit has yet
 * run the checks.
 */
package com.privavik.pulse.tools.delivery.workservice.ui;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.fieldassist.FieldDecorationRegistry;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class TokenPromptDialog extends Dialog {

    /**
     * Set when the button bar is built; the modify listener enables or disables it, so it must
     * exist before the user can type.
     */
    private Button okButton;
    /**
     * Hidden until validation finds the passphrase empty; its error image is added on first use by
     * updateDecoration.
     */
    private ControlDecoration passphraseDecoration;
    private Text tokenText;
    private ControlDecoration tokenDecoration;
    private Text passphraseText;
    /**
     * Snapshot of the field text taken in buttonPressed on OK; stays null if the dialog is
     * cancelled.
     */
    private String token;
    private String passphrase;
    /**
     * Only used in the prompt text, so the user can tell which server the credentials are for.
     */
    private String serverURL;

    public TokenPromptDialog(Shell parentShell, String serverURL) {
        super(parentShell);
        this.serverURL = serverURL;
    }

    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText("Token");
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        // Two columns hold a caption label on the left and its text field on the right, with the
        // prompt spanning both.
        Composite container = new Composite(parent, SWT.NONE);
        GridLayout gridLayout = new GridLayout(2, false);
        gridLayout.marginHeight = 10;
        gridLayout.marginWidth = 10;
        container.setLayout(gridLayout);
        GridData containerData = new GridData(SWT.FILL, SWT.FILL, true, true);
        // Fixed preferred width of 300 dialog units gives the wrapping prompt label a width to
        // wrap against instead of growing to one long line.
        containerData.widthHint = convertHorizontalDLUsToPixels(300);
        container.setLayoutData(containerData);
        
        Label prompt = new Label(container, SWT.WRAP);
        prompt
                .setText("Provide the Automated Client Token and the Passphrase that you configured on your admin console for " + serverURL);
        // Spans both grid columns so the prompt sits above the label and field pairs.
        GridData labelIndent = new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1);
        prompt.setLayoutData(labelIndent);
        
        Label l = new Label(container, SWT.NONE);
        l.setText("Token:");
        GridData data = new GridData(SWT.LEFT, SWT.CENTER, false, false);
        // Plain text field, unlike the passphrase field below, which uses SWT.PASSWORD to mask its
        // input.
        tokenText = new Text(container, SWT.BORDER);
        data = new GridData(SWT.FILL, SWT.CENTER, true, false);
        data.horizontalIndent = 6;
        tokenText.setLayoutData(data);
        // Decoration sits at the field's top left corner and starts hidden so an untouched dialog
        // shows no errors.
        tokenDecoration = new ControlDecoration(tokenText, SWT.TOP
                | SWT.LEFT);
        tokenDecoration.hide();
        // Each field gets its own listener instance, but each one validates both fields, so
        // editing one field also refreshes the other's decoration.
        tokenText.addModifyListener(new TextModifiedListener());
        
        l = new Label(container, SWT.NONE);
        l.setText("Passphrase:");
        data = new GridData(SWT.LEFT, SWT.CENTER, false, false);
        l.setLayoutData(data);
        passphraseText = new Text(container, SWT.PASSWORD | SWT.BORDER);
        data = new GridData(SWT.FILL, SWT.CENTER, true, false);
        data.horizontalIndent = 6;
        passphraseText.setLayoutData(data);
        passphraseDecoration = new ControlDecoration(passphraseText,
                SWT.TOP | SWT.LEFT);
        passphraseDecoration.hide();
        passphraseText.addModifyListener(new TextModifiedListener());
        
        return container;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // OK is the default button but starts disabled until an edit makes both fields non-empty.
        okButton = createButton(parent, IDialogConstants.OK_ID, "OK", true);
        okButton.setEnabled(false);
        createButton(parent, IDialogConstants.CANCEL_ID, "Cancel", false);
    }

    @Override
    protected void buttonPressed(int buttonId) {
        // Texts are read before super.buttonPressed, because OK closes the dialog there and the
        // text widgets are disposed after that.
        if (buttonId == IDialogConstants.OK_ID) {
            token = tokenText.getText();
            passphrase = passphraseText.getText();
        }
        super.buttonPressed(buttonId);
    }

    private boolean validate() {
        // Both checks always run, with no short-circuit, so both decorations update on every edit;
        // e.g. token "abc" and empty passphrase hides the token error, shows the passphrase error
        // and returns false.
        boolean rval = validateToken();
        
        if (!validatePassphrase())
            rval = false;
        
        return rval;
    }

    private boolean validatePassphrase() {
        // Only emptiness is checked, so a passphrase of a single space counts as provided.
        if (passphraseText.getText().isEmpty()) {
            updateDecoration("Must provide the passphrase", passphraseDecoration);
            return false;
        } else {
            passphraseDecoration.hide();
            return true;
        }
    }
    
    private boolean validateToken() {
        if (tokenText.getText().isEmpty()) {
            updateDecoration("Must provide the token", tokenDecoration);
            return false;
        } else {
            tokenDecoration.hide();
            return true;
        }
    }

    /**
     * A null message hides the decoration; otherwise the shared error image from
     * FieldDecorationRegistry is set once, on the first call, and the decoration is shown with the
     * message as its hover text.
     */
    private void updateDecoration(String message, ControlDecoration decoration) {
        if (message != null) {
            decoration.setDescriptionText(message);
            if (decoration.getImage() == null) {
                Image errorImg = FieldDecorationRegistry.getDefault().getFieldDecoration(FieldDecorationRegistry.DEC_ERROR).getImage();
                decoration.setImage(errorImg);
            }
            decoration.show();
        } else {
            decoration.hide();
        }
    }

    public String getToken() {
        return token;
    }
    
    public String getPassphrase() {
        return passphrase;
    }

    /**
     * Recomputes validity on each keystroke and ties the OK button's enabled state to the result.
     */
    private final class TextModifiedListener implements ModifyListener {
        @Override
        public void modifyText(ModifyEvent e) {
            boolean validated = validate();
            okButton.setEnabled(validated);
        }
    }
    
}
