/*
 * Abstract dialog that asks for a password twice; subclasses supply the title, message and OK
 * label. Typing in either field checks both fields again. It shows or hides an error marker beside
 * each field and enables OK only when the password is at least four characters after trimming and
 * the confirmation matches it. Pressing OK stores the trimmed password for getRawPassword, and
 * Cancel clears it, so callers read the value after the dialog closes.
 */
package com.privavik.pulse.tools.delivery.admin.pages.policies;

import com.privavik.pulse.client.trans.ui.ITransDialogBrandingProvider;
import com.privavik.pulse.client.trans.ui.TransComposite;
import com.privavik.pulse.client.trans.ui.TransDialog;
import com.privavik.pulse.client.trans.ui.TransLabel;
import com.privavik.pulse.client.trans.ui.TransText;
import com.privavik.pulse.tools.delivery.admin.container.AdminConsoleKeys;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.fieldassist.FieldDecorationRegistry;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public abstract class PackageAdminPasswordDialog extends TransDialog {

	private final IAdminDashboard dashboard;

	private TransText passwordText;
	private ControlDecoration passwordDecoration;

	private TransText confirmPasswordText;
	private ControlDecoration confirmPasswordDecoration;
	private Button okButton;

	/**
	 * Null until OK is pressed and set back to null on Cancel. It holds the trimmed field text.
	 */
	private String rawPassword;

	public PackageAdminPasswordDialog(
			ITransDialogBrandingProvider parentBrandingProvider,
			IAdminDashboard dashboard, Shell shell) {
		super(parentBrandingProvider, shell);

		this.dashboard = dashboard;
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText(getDialogTitle());
	}
	
	protected Control createDialogArea(Composite parent) {
		TransComposite transParent = new TransComposite("passworddialog",
				getBranding(), parent);
		
		GridLayout layout = new GridLayout(2, false);
		layout.marginHeight = 10;
		layout.marginWidth = 10;
		transParent.setLayout(layout);
		transParent.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		TransLabel message = new TransLabel(getBranding(), transParent);
		message.setText(getMessage());
		GridData messageData = new GridData(SWT.FILL, SWT.TOP, false, false, 2, 1);
		// The message spans both grid columns and has a preferred width of 300 horizontal dialog
		// units, converted to pixels for the dialog font.
		messageData.widthHint = convertHorizontalDLUsToPixels(300);
		message.setLayoutData(messageData);

		TransLabel passwordLabel = new TransLabel(getBranding(), transParent);
		passwordLabel.setText("Password:");
		GridData passwordData = new GridData(GridData.BEGINNING, SWT.CENTER, false, false);
		// The first row's label and text both get a 10-pixel top indent to set them apart from the
		// message.
		passwordData.verticalIndent = 10;
		passwordLabel.setLayoutData(passwordData);

		passwordText = new TransText("password", getBranding(), transParent, SWT.BORDER
				| SWT.PASSWORD | SWT.TRANSPARENT);
		GridData textData = new GridData(SWT.FILL, SWT.CENTER, true, false);
        textData.verticalIndent = 10;
		textData.horizontalIndent = 6;
		passwordText.setLayoutData(textData);
		passwordDecoration = new ControlDecoration(passwordText, SWT.LEFT
				| SWT.TOP);
		// Markers stay hidden until the first edit triggers validation.
		passwordDecoration.hide();
		// Both fields share a listener type that checks both of them, because editing the password
		// can make an existing confirmation match or stop matching.
		passwordText.addModifyListener(new PasswordModifyListener());

		TransLabel confirmPasswordLabel = new TransLabel(getBranding(), transParent);
		confirmPasswordLabel.setText("Confirm:");
		confirmPasswordLabel.setLayoutData(new GridData(
				GridData.BEGINNING, SWT.CENTER, false, false));

		confirmPasswordText = new TransText("confirm", getBranding(), transParent, SWT.BORDER
				| SWT.PASSWORD | SWT.TRANSPARENT);
		textData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		textData.horizontalIndent = 6;
		confirmPasswordText.setLayoutData(textData);
		confirmPasswordDecoration = new ControlDecoration(
				confirmPasswordText, SWT.LEFT | SWT.TOP);
		confirmPasswordDecoration.hide();
		confirmPasswordText.addModifyListener(new PasswordModifyListener());

		return transParent;
	}

	@Override
	protected void buttonPressed(int buttonId) {
		
		// Button ids other than OK and Cancel leave rawPassword as it was.
		if ( OK == buttonId ) {
			// Trimmed the same way as in the checks, so "  abcd " is accepted as four characters
			// and returned as "abcd".
			rawPassword = passwordText.getText().trim();
		} else if ( CANCEL == buttonId ) {
			rawPassword = null;
		}
		
		super.buttonPressed(buttonId);
	}
	
	public String getRawPassword() {
		return rawPassword;
	}
	
	protected void createButtonsForButtonBar(Composite parent) {
		okButton = createButton(parent, IDialogConstants.OK_ID, getOkButtonLabel(), true);
		// Starts disabled. Empty fields fail the length check, and OK turns on only after an edit
		// passes validation.
		okButton.setEnabled(false);
		createButton(
				parent,
				IDialogConstants.CANCEL_ID,
				dashboard.getConfiguration().get(
						AdminConsoleKeys.COMMON_DIALOG_CANCEL_LABEL),
				false);
	}
	
	private boolean validate() {
		String passwordError = checkPasswordError();
		updateDecoration(passwordError, passwordDecoration);
		String confirmError = checkConfirmError();
		updateDecoration(confirmError, confirmPasswordDecoration);
		// Both checks always run, so both markers reflect the current text even when the first one
		// fails.
		return (passwordError == null && confirmError == null);
	}

	private void updateDecoration(String error, ControlDecoration decoration) {
		if (error != null) {
			decoration.setDescriptionText(error);
			// The standard error image is set on first use only; later errors just change the
			// description text.
			if (decoration.getImage() == null) {
				decoration.setImage(FieldDecorationRegistry.getDefault()
						.getFieldDecoration(
								FieldDecorationRegistry.DEC_ERROR).getImage());
			}
			decoration.show();
		} else {
			decoration.hide();
		}
	}

	private String checkPasswordError() {
		String password = passwordText.getText().trim();
		String error = null;
		// Applies to the trimmed text: "abc" is too short, while "abcd" passes.
		if (password.length() == 0) {
			error = "Password is required";
		} else if (password.length() < 4) {
			error = "Password is too short";
		}
		return error;
	}

	private String checkConfirmError() {
		String password = passwordText.getText().trim();
		String confirmPassword = confirmPasswordText.getText().trim();
		String error = null;
		// Both sides are trimmed first, so "abcd " and "abcd" count as matching.
		if (!confirmPassword.equals(password)) {
			error = "Confirm password does not match";
		}
		return error;
	}

	protected abstract String getDialogTitle();
	protected abstract String getMessage();
	protected abstract String getOkButtonLabel();
	
	private class PasswordModifyListener implements ModifyListener {
		public void modifyText(ModifyEvent e) {
			boolean valid = validate();
			// OK is enabled only if the latest edit left both fields valid, so any edit that
			// breaks a rule turns it off again.
			okButton.setEnabled(valid);
		}
	}
}
