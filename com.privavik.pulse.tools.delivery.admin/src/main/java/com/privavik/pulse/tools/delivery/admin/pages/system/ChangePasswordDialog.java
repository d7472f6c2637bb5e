/*
 * Dialog that asks for a new password twice for one administrator and turns the typed password
 * into the value the calling action sends. Each edit in either field runs validate, which checks
 * both fields, updates their error decorations and enables the change button only when both checks
 * pass. The button starts disabled, so OK cannot be pressed before a valid edit. buttonPressed
 * computes the stored value on OK and clears it on cancel, and getPassword hands it to the caller
 * after the dialog closes.
 */
package com.privavik.pulse.tools.delivery.admin.pages.system;

import com.privavik.pulse.client.trans.ui.ITransDialogBrandingProvider;
import com.privavik.pulse.client.trans.ui.TransComposite;
import com.privavik.pulse.client.trans.ui.TransDialog;
import com.privavik.pulse.client.trans.ui.TransLabel;
import com.privavik.pulse.client.trans.ui.TransNotificationPopup;
import com.privavik.pulse.client.trans.ui.TransText;
import com.privavik.pulse.common.delivery.model.deliverypack.system.DeliveryUser;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.tools.delivery.admin.container.AdminConsoleKeys;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;
import com.privavik.pulse.tools.delivery.admin.pages.TransDialogBrandingProvider;
import com.privavik.pulse2.common.util.BinarySignatureService;

import java.io.UnsupportedEncodingException;
import java.text.MessageFormat;
import java.util.logging.Level;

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
import org.eclipse.swt.widgets.Shell;

public class ChangePasswordDialog extends TransDialog {
	
	private final IAdminDashboard dashboard;
	private final DeliveryUser admin;
	
	private TransText passwordText;
	private ControlDecoration passwordDecoration;
	
	private TransText confirmPasswordText;
	private ControlDecoration confirmPasswordDecoration;
	
	private Button changeButton;
	private String password;
	
	public ChangePasswordDialog(ITransDialogBrandingProvider branding, IAdminDashboard dashboard, Shell parentShell, DeliveryUser admin) {
		super(branding, parentShell);
		this.dashboard = dashboard;
		this.admin = admin;
	}
	
    protected void configureShell(Shell shell) {
      super.configureShell(shell);
      shell.setText("Change Password");
    }

	/**
	 * Two-column grid: a message spanning both columns, then a label-and-field row for the
	 * password and one for the confirmation.
	 */
	protected Control createDialogArea(Composite parent) {
		TransComposite content = new TransComposite("changedialog", getBranding(), parent);
		GridLayout layout = new GridLayout(2, false);
		layout.marginHeight = 10;
		layout.marginWidth = 10;
		content.setLayout(layout);
		content.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL|GridData.VERTICAL_ALIGN_FILL|GridData.GRAB_HORIZONTAL|GridData.GRAB_VERTICAL));
		
		String passwordMessage = dashboard.getConfiguration().get(SystemKeys.ADMINISTRATORS_CHANGE_PASSWORD_MESSAGE);
		// The admin's id fills the configured message's first placeholder through MessageFormat.
		passwordMessage = MessageFormat.format(passwordMessage, admin.getId());
		
		TransLabel message = new TransLabel(getBranding(), content);
		message.setText(passwordMessage);
		GridData messageGD = new GridData(SWT.FILL, SWT.TOP, false, false, 2, 1);
		// Fixes the message's preferred width at 300 horizontal dialog units.
		messageGD.widthHint = convertHorizontalDLUsToPixels(300);
		message.setLayoutData(messageGD);

		TransLabel passwordLabel = new TransLabel(getBranding(), content);
		passwordLabel.setText(dashboard.getConfiguration().get(SystemKeys.ADMINISTRATORS_CHANGE_PASSWORD_PASSWORD));
		GridData passwordLabelGD = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		passwordLabelGD.verticalIndent = 10;
		passwordLabel.setLayoutData(passwordLabelGD);
		
		passwordText = new TransText("password", getBranding(), content, SWT.PASSWORD | SWT.TRANSPARENT);
		GridData passwordTextGD = new GridData(SWT.FILL, SWT.CENTER, true, false);
		passwordTextGD.verticalIndent = 10;
		passwordTextGD.horizontalIndent = 6;
		passwordText.setLayoutData(passwordTextGD);
		// Sits at the field's top-left and stays hidden until validation reports an error.
		passwordDecoration = new ControlDecoration(passwordText, SWT.LEFT | SWT.TOP);
		passwordDecoration.hide();
		// Both fields get the validation listener, so editing either one re-checks both.
		passwordText.addModifyListener(new AdminModifyListener());

		TransLabel confirmLabel = new TransLabel(getBranding(), content);
		confirmLabel.setText(dashboard.getConfiguration().get(SystemKeys.ADMINISTRATORS_CHANGE_PASSWORD_PASSWORD_CONFIRM));
		confirmLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));

		confirmPasswordText = new TransText("confirm", getBranding(), content, SWT.PASSWORD | SWT.TRANSPARENT);
		GridData confirmPasswordTextGD = new GridData(SWT.FILL, SWT.CENTER, true, false);
		confirmPasswordTextGD.horizontalIndent = 6;
		confirmPasswordText.setLayoutData(confirmPasswordTextGD);
		confirmPasswordDecoration = new ControlDecoration(confirmPasswordText, SWT.LEFT | SWT.TOP);
		confirmPasswordDecoration.hide();
		confirmPasswordText.addModifyListener(new AdminModifyListener());
		
		return content;
	}
	
	@Override
	protected void buttonPressed(int buttonId) {
		if (buttonId == IDialogConstants.OK_ID) {
			// On OK, a fixed suffix is appended to the trimmed password and its UTF-8 bytes go to
			// BinarySignatureService.calculateHexedMD5. The result replaces the field value, so
			// getPassword returns that result rather than the typed text.
			password = passwordText.getText().trim();
			password = password + "one1nst4ll";
			try {
				password = BinarySignatureService.calculateHexedMD5(password.getBytes("UTF-8"));
			} catch (UnsupportedEncodingException e) {
				TransDialogBrandingProvider dialogBranding = new TransDialogBrandingProvider(dashboard.getBranding(), dashboard);
				DeliveryLog.admin().log(Level.WARNING, "Could not encode password", e);
				String errorTitle = dashboard.getConfiguration().get(SystemKeys.ADMINISTRATORS_CHANGE_PASSWORD_ERROR_TITLE);
				String errorButton = dashboard.getConfiguration().get(SystemKeys.ADMINISTRATORS_CHANGE_PASSWORD_ERROR_CLOSE);
				TransNotificationPopup.openError(dialogBranding, getShell(), errorTitle, dashboard.getConfiguration().get(SystemKeys.ERROR_ENCODE), errorButton);
				return;
			}
		} else if (IDialogConstants.CANCEL_ID == buttonId) {
			// Cancel clears any earlier value so getPassword returns null.
			password = null;
		}
		super.buttonPressed(buttonId);
	}

	public String getPassword() {
		return password;
	}
	
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		changeButton = createButton(parent, IDialogConstants.OK_ID,
				dashboard.getConfiguration().get(SystemKeys.ADMINISTRATORS_CHANGE_PASSWORD_CHANGE_LABEL), true);
		// Stays disabled until validate passes after an edit.
		changeButton.setEnabled(false);
		createButton(parent, IDialogConstants.CANCEL_ID,
				dashboard.getConfiguration().get(AdminConsoleKeys.COMMON_DIALOG_CANCEL_LABEL), false);
	}

	/**
	 * Runs both checks without short-circuiting so each decoration is refreshed on every edit. It
	 * returns true only when neither check produced a message.
	 */
	private boolean validate() {
		boolean error = false;
		
		String passwordErrorMessage = checkPasswordError();
		updateDecoration(passwordErrorMessage, passwordDecoration);
		if (passwordErrorMessage != null)
			error = true;
		
		String confirmErrorMessage = checkConfirmError();
		updateDecoration(confirmErrorMessage, confirmPasswordDecoration);
		if (confirmErrorMessage != null)
			error = true;
		
		return error == false;
	}

	/**
	 * Returns null when the trimmed password is non-empty and at least the configured minimum
	 * length; otherwise it returns the matching configured message. Example: with a minimum of 8,
	 * "abc" gives the too-short message.
	 */
	private String checkPasswordError() {
		String xmitPassword = passwordText.getText().trim();
		
		String error = null;
		
		if (xmitPassword.length() == 0)
			error = dashboard.getConfiguration().get(SystemKeys.ERROR_PASSWORD_REQUIRED);
		else if (xmitPassword.length() < dashboard.getConfiguration().get(SystemKeys.PASSWORD_MINIMUM_LENGTH).intValue())
			error = dashboard.getConfiguration().get(SystemKeys.ERROR_PASSWORD_TOO_SHORT);
		
		return error;
	}

	/**
	 * Compares trimmed values, so whitespace at the ends does not matter. With both fields empty
	 * this check passes, and the required-password error is what keeps the button disabled.
	 */
	private String checkConfirmError() {
		String xmitPassword = passwordText.getText().trim();
		String confirmPassword = confirmPasswordText.getText().trim();
		
		String error = null;
		
		if (!confirmPassword.equals(xmitPassword))
			error = dashboard.getConfiguration().get(SystemKeys.ERROR_CONFIRM_DOES_NOT_MATCH);
		
		return error;
	}

	/**
	 * Sets the message as the decoration's description and assigns the standard error image the
	 * first time it is needed; a null message hides the decoration.
	 */
	private void updateDecoration(String message, ControlDecoration decoration) {
		if (message != null) {
			decoration.setDescriptionText(message);
			if (decoration.getImage() == null) {
				Image image = FieldDecorationRegistry.getDefault().getFieldDecoration(FieldDecorationRegistry.DEC_ERROR).getImage();
				decoration.setImage(image);
			}
			decoration.show();
		} else {
			decoration.hide();
		}
	}

	
	private class AdminModifyListener implements ModifyListener {
		public void modifyText(ModifyEvent e) {
			boolean valid = validate();
			changeButton.setEnabled(valid);
		}
	}
}
