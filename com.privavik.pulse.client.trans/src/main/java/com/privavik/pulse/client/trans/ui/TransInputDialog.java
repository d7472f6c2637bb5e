/*
 * Asks for one string. createDialogArea builds the optional wrapping message, the text field and a
 * red error label. createButtonsForButtonBar then adds OK and Cancel with branded labels, focuses
 * and selects the field, and runs the first validation. Each edit reruns the validator: its
 * message fills the error label, and any non-null result disables OK. value holds the initial text
 * until a button is pressed or the shell is closed; after that it holds the entered text for OK
 * and null otherwise.
 */
package com.privavik.pulse.client.trans.ui;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Dialog asking for one string. OK stays disabled while the validator reports an error, which
 * is shown under the field.
 */
public class TransInputDialog extends TransDialog {
	private final String title;
	private final String message;
	private final IInputValidator validator;
	private String value;
	private TransText text;
	private TransLabel errorLabel;
	private Button okButton;

	public TransInputDialog(ITransDialogBrandingProvider branding, Shell parentShell, String title, String message,
			String initialValue, IInputValidator validator) {
		super(branding, parentShell);
		this.title = title;
		this.message = message;
		// A null initial value becomes empty, so the field in createDialogArea always gets a
		// string.
		this.value = initialValue == null ? "" : initialValue;
		this.validator = validator;
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		if (title != null)
			shell.setText(title);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		TransComposite composite = new TransComposite("inputdialog", getBranding(), parent);
		GridLayout layout = new GridLayout(1, false);
		layout.marginWidth = convertHorizontalDLUsToPixels(IDialogConstants.HORIZONTAL_MARGIN);
		layout.marginHeight = convertVerticalDLUsToPixels(IDialogConstants.VERTICAL_MARGIN);
		composite.setLayout(layout);
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));
		if (message != null) {
			TransLabel label = new TransLabel(getBranding(), composite, SWT.WRAP);
			label.setText(message);
			GridData data = new GridData(SWT.FILL, SWT.TOP, true, false);
			data.widthHint = convertHorizontalDLUsToPixels(IDialogConstants.MINIMUM_MESSAGE_AREA_WIDTH);
			label.setLayoutData(data);
		}
		text = new TransText("input", getBranding(), composite, getInputTextStyle());
		text.setLayoutData(getTextLayoutData());
		text.setText(value);
		text.addModifyListener(e -> validateInput());
		errorLabel = new TransLabel(getBranding(), composite);
		errorLabel.setForeground(parent.getDisplay().getSystemColor(SWT.COLOR_RED));
		errorLabel.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		return composite;
	}

	/**
	 * Subclasses can override this and getTextLayoutData to change the field's style and its
	 * layout data.
	 */
	protected int getInputTextStyle() {
		return SWT.SINGLE | SWT.BORDER;
	}

	protected GridData getTextLayoutData() {
		return new GridData(SWT.FILL, SWT.CENTER, true, false);
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		okButton = createButton(parent, IDialogConstants.OK_ID,
				TransMessageDialog.label(getDialogBranding().getOKButtonLabel(), IDialogConstants.OK_LABEL), true);
		createButton(parent, IDialogConstants.CANCEL_ID,
				TransMessageDialog.label(getDialogBranding().getCancelButtonLabel(), IDialogConstants.CANCEL_LABEL), false);
		text.setFocus();
		text.selectAll();
		// Validation runs here, after okButton exists, so an invalid initial value disables OK
		// from the start.
		validateInput();
	}

	@Override
	protected void buttonPressed(int buttonId) {
		// Every button other than OK, Cancel included, leaves value null, which getValue reports
		// as cancelled.
		value = buttonId == IDialogConstants.OK_ID ? text.getText() : null;
		super.buttonPressed(buttonId);
	}

	@Override
	protected void handleShellCloseEvent() {
		// Closing the window counts as cancelling.
		value = null;
		super.handleShellCloseEvent();
	}

	protected void validateInput() {
		String error = validator == null ? null : validator.isValid(text.getText());
		errorLabel.setText(error == null ? "" : error);
		// okButton is still null if validation runs before the button bar is created; only the
		// label changes then.
		if (okButton != null)
			okButton.setEnabled(error == null);
	}

	public Text getText() {
		return text;
	}

	/** Replaces the text entered. */
	public void setValue(String value) {
		this.value = value == null ? "" : value;
		// Before the dialog area exists, or after it is disposed, only the stored value changes;
		// createDialogArea copies it into the field.
		if (text != null && !text.isDisposed())
			text.setText(this.value);
	}

	/** The text entered, or null when the dialog was cancelled. */
	public String getValue() {
		return value;
	}
}
