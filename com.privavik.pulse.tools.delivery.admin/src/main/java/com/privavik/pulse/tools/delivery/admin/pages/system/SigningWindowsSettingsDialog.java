/*
 * A JFace dialog that collects Windows installer signing settings: a required signer subject, an
 * optional timestamp URL and a flag that makes signing mandatory. The fields are prefilled from an
 * existing signing configuration when one is given. Each edit, checkbox change or Return key
 * revalidates both text fields, shows or hides their error decorations and enables the Enable
 * Signing button only when both pass. Pressing that button builds a SigningSettingRequest with the
 * set action, which the caller reads through getSettingsRequest after the dialog closes.
 */
package com.privavik.pulse.tools.delivery.admin.pages.system;

import com.privavik.pulse.client.trans.ui.ITransDialogBrandingProvider;
import com.privavik.pulse.client.trans.ui.TransCheckbox;
import com.privavik.pulse.client.trans.ui.TransComposite;
import com.privavik.pulse.client.trans.ui.TransDialog;
import com.privavik.pulse.client.trans.ui.TransLabel;
import com.privavik.pulse.client.trans.ui.TransText;
import com.privavik.pulse.common.delivery.model.runtime.ServerRuntimeWindowsSigning;
import com.privavik.pulse.common.delivery.ws.signing.SigningSettingRequest;
import org.eclipse.core.runtime.URIUtil;
import com.privavik.pulse.tools.delivery.admin.pages.GridLayoutUtil;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.fieldassist.FieldDecoration;
import org.eclipse.jface.fieldassist.FieldDecorationRegistry;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class SigningWindowsSettingsDialog extends TransDialog {

	/**
	 * Stays null until createButtonsForButtonBar runs. JFace builds the dialog area before the
	 * button bar, so every place that touches this button checks it for null first.
	 */
	private Button enableButton;
	/**
	 * Stays null unless the Enable Signing button is pressed, so a cancelled dialog hands back
	 * null.
	 */
	private SigningSettingRequest settingRequest;
	/**
	 * May be null; it is read only to prefill the fields and is never changed.
	 */
	private ServerRuntimeWindowsSigning existingSigning;

	private TransText signerSubjectText;
	/**
	 * Shows the validation error beside the field and is hidden while the field is valid.
	 */
	private ControlDecoration signerSubjectDecoration;
	private TransText tsaURLText;
	private ControlDecoration tsaURLDecoration;
	/**
	 * Not validated; its state is copied into the request as is.
	 */
	private TransCheckbox requireSigningCheckbox;

	protected SigningWindowsSettingsDialog(ITransDialogBrandingProvider branding, Shell shell,
	        ServerRuntimeWindowsSigning existingSigning) {
		super(branding, shell);
		this.existingSigning = existingSigning;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.dialogs.Dialog#configureShell(org.eclipse.swt.widgets.Shell)
	 */
	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText("Enable Windows Signing"); //$NON-NLS-1$
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.dialogs.Dialog#createDialogArea(org.eclipse.swt.widgets.Composite)
	 */
	protected Control createDialogArea(Composite parent) {
		// Uses a two-column grid, with labels on the left and inputs on the right.
		TransComposite composite = new TransComposite("windowssigningdialog", getBranding(), parent);
		GridLayout layout = new GridLayout(2, false);
		layout.marginHeight = 10;
		layout.marginWidth = 10;
		composite.setLayout(layout);
		GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
		// The width hint is given in dialog units, so the dialog widens along with the font.
		layoutData.widthHint = convertHorizontalDLUsToPixels(300);
		composite.setLayoutData(layoutData);

		TransLabel descriptionLabel = new TransLabel(getBranding(), composite);
		descriptionLabel
		        .setText("To enable signing of Windows EXE installers, configure details of the signing certificate used in "
		                + "your organization. The timestamp URL is not required.\n\nConfigure signing information:");
		// The wrap data lets the long description break across lines instead of stretching the
		// dialog.
		descriptionLabel.setLayoutData(GridLayoutUtil.toWrapData(new GridData(SWT.FILL, SWT.TOP, false, false,
		        3, 1)));

		TransLabel keystoreLabel = new TransLabel(getBranding(), composite);
		keystoreLabel.setText("Signer subject:"); //$NON-NLS-1$
		GridData labelLayoutData = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		labelLayoutData.verticalIndent = 6;
		keystoreLabel.setLayoutData(labelLayoutData);
		signerSubjectText = new TransText("signersubject", getBranding(), composite, SWT.BORDER | SWT.TRANSPARENT);
		GridData layoutData2 = new GridData(SWT.FILL, SWT.CENTER, true, false);
		layoutData2.horizontalIndent = 6;
		layoutData2.verticalIndent = 6;
		signerSubjectText.setLayoutData(layoutData2);
		// Created hidden and shown only by updateDecoration when the field fails validation.
		signerSubjectDecoration = new ControlDecoration(signerSubjectText, SWT.LEFT | SWT.TOP);
		signerSubjectDecoration.hide();
		// Revalidates on every keystroke, so the button state follows the text.
		signerSubjectText.addModifyListener(new KeystoreModifyListener());
		// Lets Return submit the dialog once the fields are valid.
		signerSubjectText.addTraverseListener(new KeystoreTraverseListener());

		TransLabel tsaLabel = new TransLabel(getBranding(), composite);
		tsaLabel.setText("Timestamp URL:"); //$NON-NLS-1$
		tsaLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
		tsaURLText = new TransText("timestampurl", getBranding(), composite, SWT.BORDER | SWT.TRANSPARENT);
		// Each control needs its own GridData instance, so the variable is reassigned to a new
		// object.
		layoutData2 = new GridData(SWT.FILL, SWT.CENTER, true, false);
		layoutData2.horizontalIndent = 6;
		tsaURLText.setLayoutData(layoutData2);
		tsaURLDecoration = new ControlDecoration(tsaURLText, SWT.LEFT | SWT.TOP);
		tsaURLDecoration.hide();
		tsaURLText.addModifyListener(new KeystoreModifyListener());
		tsaURLText.addTraverseListener(new KeystoreTraverseListener());

		TransLabel requireSigningLabel = new TransLabel(getBranding(), composite);
		requireSigningLabel.setText("Require signing:"); //$NON-NLS-1$
		requireSigningLabel.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
		requireSigningCheckbox = new TransCheckbox("requiresigning", getBranding(), composite);
		requireSigningCheckbox.setText("When enabled, only signed installers appear on the portal."); //$NON-NLS-1$
		layoutData2 = new GridData(SWT.FILL, SWT.CENTER, true, false);
		layoutData2.horizontalIndent = 6;
		requireSigningCheckbox.setLayoutData(layoutData2);
		requireSigningCheckbox.addSelectionListener(new KeystoreSelectionListener());
		requireSigningCheckbox.addTraverseListener(new KeystoreTraverseListener());

		TransLabel label2 = new TransLabel(getBranding(), composite);
		label2.setText("Make sure that the certificate, such as the .pfx file, has been loaded into "
		        + "the system(s) that will sign installers and the Windows signing agent has been installed.");
		layoutData2 = GridLayoutUtil.toWrapData(new GridData(SWT.FILL, SWT.TOP, false, false, 3, 1));
		layoutData2.verticalIndent = 10;
		label2.setLayoutData(layoutData2);

		// Calling setText here fires the modify listeners while enableButton is still null, which
		// is why they null-check. Null values are skipped, so those fields stay empty.
		if (existingSigning != null) {
			requireSigningCheckbox.setSelection(existingSigning.isRequireSignedInstallers());
			if (existingSigning.getSignerSubject() != null)
				signerSubjectText.setText(existingSigning.getSignerSubject());
			if (existingSigning.getTimestampURL() != null)
				tsaURLText.setText(existingSigning.getTimestampURL());
		}

		// update button following field synchronization
		boolean keystoreValid = validate();
		// The button usually does not exist yet at this point; createButtonsForButtonBar repeats
		// the validation once it does.
		if (enableButton != null)
			enableButton.setEnabled(keystoreValid);

		return composite;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.dialogs.Dialog#createButtonsForButtonBar(org.eclipse.swt.widgets.Composite)
	 */
	protected void createButtonsForButtonBar(Composite parent) {
		// create OK and Cancel buttons by default
		enableButton = createButton(parent, IDialogConstants.OK_ID, "Enable Signing", true);
		enableButton.setEnabled(false);
		createButton(parent, IDialogConstants.CANCEL_ID, "Cancel", false);
		// Validated again now that the button exists. For example, a prefilled subject enables it
		// at once, while an empty subject leaves it disabled.
		boolean valid = validate();
		enableButton.setEnabled(valid);
	}

	/**
	 * Validates both fields even when the first one fails, so both decorations are current. With
	 * an empty subject and a bad URL, both errors show and the result is false.
	 */
	private boolean validate() {
		String errorMessage = validateSignerSubject();
		boolean valid = updateDecoration(errorMessage, signerSubjectDecoration);
		errorMessage = validateTSAURL();
		// updateDecoration comes before the && so that it still runs when valid is already false.
		valid = updateDecoration(errorMessage, tsaURLDecoration) && valid;
		return valid;
	}

	/**
	 * Checks only for emptiness, so a subject made of spaces passes.
	 */
	private String validateSignerSubject() {
		String name = signerSubjectText.getText();
		if (name.length() == 0)
			return "You must specify the signer subject for your certificate.";
		return null;
	}

	/**
	 * An empty URL is accepted because the timestamp is optional. Otherwise the text must parse
	 * with URIUtil and convert to a java.net.URL; any exception on the way yields the error
	 * message.
	 */
	private String validateTSAURL() {
		String url = tsaURLText.getText();
		if (url.length() == 0)
			// optional
			return null;
		try {
			// Verify URL is proper
			URIUtil.fromString(url).toURL();
		} catch (Exception e) {
			return "TSA URL is not correctly formatted";
		}
		return null;
	}

	/**
	 * Returns true when there is no error. The error image comes from the registry's standard
	 * error decoration and is set only the first time it is needed.
	 */
	private boolean updateDecoration(String errorMessage, ControlDecoration decoration) {
		if (errorMessage != null) {
			decoration.setDescriptionText(errorMessage);
			if (decoration.getImage() == null) {
				FieldDecoration fieldDecoration = FieldDecorationRegistry.getDefault()
				        .getFieldDecoration(FieldDecorationRegistry.DEC_ERROR);
				decoration.setImage(fieldDecoration.getImage());
			}
			decoration.show();
			return false;
		} else {
			decoration.hide();
			return true;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.dialogs.Dialog#buttonPressed(int)
	 */
	@Override
	protected void buttonPressed(int buttonId) {
		// The request is built only for the OK button. The timestamp is stored exactly as typed,
		// so an empty field gives an empty string rather than null.
		if (buttonId == IDialogConstants.OK_ID) {
			settingRequest = new SigningSettingRequest();
			settingRequest.setWindowsAction(SigningSettingRequest.Action.set);
			ServerRuntimeWindowsSigning signing = new ServerRuntimeWindowsSigning();
			settingRequest.setWindowsSigning(signing);
			signing.setRequireSignedInstallers(requireSigningCheckbox.getSelection());
			signing.setTimestampURL(tsaURLText.getText());
			signing.setSignerSubject(signerSubjectText.getText());
		}
		// The superclass closes the dialog with the matching return code after the request has
		// been stored.
		super.buttonPressed(buttonId);
	}

	/**
	 * Returns null if the dialog was cancelled or closed without pressing Enable Signing.
	 */
	public SigningSettingRequest getSettingsRequest() {
		return settingRequest;
	}

	/**
	 * One instance is attached to each text field; both run the same full validation.
	 */
	public class KeystoreModifyListener implements ModifyListener {
		/*
		 * (non-Javadoc)
		 * 
		 * @see org.eclipse.swt.events.ModifyListener#modifyText(org.eclipse.swt.events.ModifyEvent)
		 */
		public void modifyText(ModifyEvent event) {
			boolean valid = validate();
			if (enableButton != null)
				enableButton.setEnabled(valid);
		}
	}

	/**
	 * The checkbox cannot make the form invalid, but revalidating keeps the button state in line
	 * with the current fields.
	 */
	public class KeystoreSelectionListener extends SelectionAdapter {
		/*
		 * (non-Javadoc)
		 * 
		 * @see org.eclipse.swt.events.SelectionAdapter#widgetSelected(org.eclipse.swt.events.
		 * SelectionEvent)
		 */
		public void widgetSelected(SelectionEvent e) {
			boolean valid = validate();
			if (enableButton != null)
				enableButton.setEnabled(valid);
		}
	}

	private class KeystoreTraverseListener implements TraverseListener {
		public void keyTraversed(TraverseEvent e) {
			// Other traversal kinds are ignored, and the event itself is left unchanged.
			if (e.detail == SWT.TRAVERSE_RETURN) {
				// the text fields need to refresh their data first before
				// validating - a runnable gets SWTs ordering right
				e.widget.getDisplay().asyncExec(new Runnable() {
					@Override
					public void run() {
						// The dialog may already be closed by the time the queued runnable runs,
						// so the shell is checked before validating.
						Shell shell = getShell();
						// Submits exactly as if Enable Signing had been pressed, but only when
						// validation passes.
						if (shell != null && !shell.isDisposed() && validate())
							buttonPressed(IDialogConstants.OK_ID);
					}
				});
			}
		}
	}
}
