/*
 * Modal dialog that asks for a snapshot label and description, both of which are required.
 * createDialogArea builds the two text fields, each with a hidden error decoration, and every edit
 * runs validateInput, which enables OK only when both fields hold non-blank text. On OK,
 * buttonPressed stores the trimmed texts for the getters; any other button sets both to null, so a
 * caller can tell a cancel from a confirm by checking for null after the dialog closes.
 */
package com.privavik.pulse.tools.delivery.admin.pages.deliverypackage;

import com.privavik.pulse.client.trans.ui.ITransDialogBrandingProvider;
import com.privavik.pulse.client.trans.ui.TransComposite;
import com.privavik.pulse.client.trans.ui.TransDialog;
import com.privavik.pulse.client.trans.ui.TransLabel;
import com.privavik.pulse.client.trans.ui.TransText;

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

class TimelineCreateSnapshotDialog extends TransDialog {

	// Input
	private String snapshotLabel = ""; //$NON-NLS-1$
	/**
	 * Both inputs start empty and are replaced only in buttonPressed, so the getters are
	 * meaningful only once the dialog has closed.
	 */
	private String snapshotDescription = ""; //$NON-NLS-1$

	// Widgets
	private TransText labelText;
	private ControlDecoration labelTextDecoration;
	private TransText descriptionText;
	private ControlDecoration descriptionTextDecoration;

	protected TimelineCreateSnapshotDialog(
			ITransDialogBrandingProvider branding, Shell parentShell) {
		super(branding, parentShell);
	}

	@Override
	protected void buttonPressed(int buttonId) {
		// Only OK keeps the input, trimmed, so "  v2 " is stored as "v2".
		if (buttonId == OK) {
			snapshotLabel = labelText.getText().trim();
			snapshotDescription = descriptionText.getText().trim();
		}
		else {
			// Cancel or any other button leaves null in both values, which is the caller's signal
			// that nothing was confirmed.
			snapshotLabel = null;
			snapshotDescription = null;
		}
		// The texts are read before super runs, because for OK and Cancel super dispatches to the
		// handlers that close the dialog and dispose the text widgets.
		super.buttonPressed(buttonId);
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Create Snapshot");
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		Button okButton = createButton(parent, IDialogConstants.OK_ID, getDialogBranding().getOKButtonLabel(), true);
		// OK starts disabled, and validateInput turns it on once both fields are filled.
		okButton.setEnabled(false);
		createButton(parent, IDialogConstants.CANCEL_ID, getDialogBranding().getCancelButtonLabel(), false);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		final TransComposite composite= new TransComposite("snapshotcomp", getBranding(), parent);
		GridLayout layout= new GridLayout(2, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		layout.marginBottom = 10;
		layout.marginLeft = 10;
		layout.marginRight = 10;
		layout.marginTop = 10;
		layout.horizontalSpacing = 10;
		layout.verticalSpacing = 10;
		composite.setLayout(layout);
		composite.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_FILL | GridData.HORIZONTAL_ALIGN_FILL | GridData.GRAB_HORIZONTAL | GridData.GRAB_VERTICAL));
		applyDialogFont(composite);

		TransLabel messageLabel = new TransLabel(getBranding(), composite);
		messageLabel.setText("Enter a label and a description for the snapshot.");
		GridData messageLabelData = new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1);
		// The width hint, given in dialog units, sets the width of the message row so that it does
		// not size to its full text.
		messageLabelData.widthHint = convertHorizontalDLUsToPixels(300);
		messageLabel.setLayoutData(messageLabelData);

		TransLabel labelLabel = new TransLabel(getBranding(), composite);
		labelLabel.setText("Label:");
		labelLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		
		labelText = new TransText("label", getBranding(), composite, SWT.SINGLE); //$NON-NLS-1$
		GridData labelTextData = new GridData(SWT.FILL, SWT.TOP, true, false);
		labelTextData.horizontalIndent = 6;
		labelText.setLayoutData(labelTextData);
		// The decoration sits at the field's top left and stays hidden until validateLabel finds
		// the field empty.
		labelTextDecoration = new ControlDecoration(labelText, SWT.TOP | SWT.LEFT );
		labelTextDecoration.hide();
		// Each change to the text revalidates both fields, so the OK state always reflects the
		// current input.
		labelText.addModifyListener(new ModifyListener() {
				public void modifyText(ModifyEvent e) {
					validateInput();
				}
		});

		TransLabel descriptionLabel = new TransLabel(getBranding(), composite);
		descriptionLabel.setText("Description:");
		descriptionLabel.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));
		
		descriptionText = new TransText("description", getBranding(), composite, TransText.getStyleConstantsForAutoWrapWithScrolling());
		GridData descriptionTextData = new GridData(SWT.FILL, SWT.TOP, true, false);
		descriptionTextData.horizontalIndent = 6;
		descriptionTextData.heightHint = 75;
		descriptionText.setLayoutData(descriptionTextData);
		descriptionTextDecoration = new ControlDecoration(descriptionText, SWT.TOP | SWT.LEFT);
		descriptionTextDecoration.hide();
		descriptionText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				validateInput();
			}
		});
		
		applyDialogFont(composite);		
		// Initial check on the still-empty fields, so both error markers show as soon as the
		// dialog opens.
		validateInput();
		return composite;
	}
	
	public String getSnapshotLabel() {
		return snapshotLabel;
	}
	
	public String getSnapshotDescription() {
		return snapshotDescription;
	}
	
	private void validateInput() {
		// The single & runs both validators even when the label fails, so both decorations are
		// updated; with && an empty label would leave the description marker stale.
		boolean valid = (validateLabel() & validateDescription());
		
		Control button = getButton(OK);
		// getButton returns null until the button bar exists, so that case is skipped; the button
		// is touched only when its state really changes.
		if (button != null && button.getEnabled() != valid) {
			button.setEnabled(valid);
		}
	}

	private boolean validateLabel() {
		// Whitespace-only input counts as empty: "   " trims to "" and is rejected.
		String text = labelText.getText().trim();
		boolean valid = false;
		if (text != null && text.length() != 0) {
			valid = true;
			labelTextDecoration.hide();
		}
		else {
			valid = false;
			labelTextDecoration.setDescriptionText("Label is required");
			// The error image is looked up once and reused on later failures.
			if (labelTextDecoration.getImage() == null) {
				Image image=FieldDecorationRegistry.getDefault().getFieldDecoration(FieldDecorationRegistry.DEC_ERROR).getImage();
				labelTextDecoration.setImage(image);
			}
			labelTextDecoration.show();
		}
		return valid;
	}

	private boolean validateDescription() {
		// Same rules as validateLabel, applied to the description field and its own decoration.
		String text = descriptionText.getText().trim();
		boolean valid = false;
		if (text != null && text.length() != 0) {
			valid = true;
			descriptionTextDecoration.hide();
		}
		else {
			valid = false;
			descriptionTextDecoration.setDescriptionText("Description is required");
			if (descriptionTextDecoration.getImage() == null) {
				Image image=FieldDecorationRegistry.getDefault().getFieldDecoration(FieldDecorationRegistry.DEC_ERROR).getImage();
				descriptionTextDecoration.setImage(image);
			}
			descriptionTextDecoration.show();
		}
		return valid;
	}
}
