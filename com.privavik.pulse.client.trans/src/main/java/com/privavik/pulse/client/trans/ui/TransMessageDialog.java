/*
 * Wraps a JFace MessageDialog so that a branding implementing ITransDialogBrandingProvider can
 * supply the image for each kind and the button labels. The static open helpers build the labels
 * from the kind, open the dialog and reduce the result to whether button 0 was pressed.
 * createDialogArea puts the custom area inside a TransComposite that carries the branding.
 */
package com.privavik.pulse.client.trans.ui;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * Message dialog with the image and button labels of a dialog branding; other brandings keep the
 * standard ones. The kinds are those of MessageDialog (ERROR, INFORMATION, QUESTION, WARNING,
 * CONFIRM).
 */
public class TransMessageDialog extends MessageDialog {
	protected final ITransBrandingProvider branding;
	private final int kind;

	public TransMessageDialog(ITransBrandingProvider branding, Shell parentShell, String title, String message,
			int kind, String[] buttonLabels, int defaultIndex) {
		// The superclass gets a null image, and getImage supplies one whenever it is asked.
		super(parentShell, title, null, message, kind, buttonLabels, defaultIndex);
		this.branding = branding;
		this.kind = kind;
	}

	@Override
	public Image getImage() {
		Image image = branding instanceof ITransDialogBrandingProvider
				? ((ITransDialogBrandingProvider) branding).getMessageDialogImage(kind) : null;
		// If the branding has no dialog support or returns null, the standard image for the kind
		// is used.
		return image != null ? image : super.getImage();
	}

	public ITransBrandingProvider getBranding() {
		return branding;
	}

	/** The message area, then a TransComposite across both columns holding the custom area. */
	@Override
	protected Control createDialogArea(Composite parent) {
		createMessageArea(parent);
		TransComposite composite = new TransComposite("messagedialog", branding, parent);
		GridLayout layout = new GridLayout();
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		composite.setLayout(layout);
		GridData data = new GridData(GridData.FILL_BOTH);
		data.horizontalSpan = 2;
		composite.setLayoutData(data);
		createCustomArea(composite);
		return composite;
	}

	/** Yes/No for questions, OK/Cancel for confirmations, OK otherwise, as the branding names them. */
	protected static String[] getButtonLabels(ITransBrandingProvider branding, int kind) {
		ITransDialogBrandingProvider b = branding instanceof ITransDialogBrandingProvider
				? (ITransDialogBrandingProvider) branding : null;
		// Each label falls back to the JFace default when the branding has none or returns null
		// for it.
		String ok = label(b == null ? null : b.getOKButtonLabel(), IDialogConstants.OK_LABEL);
		switch (kind) {
		case QUESTION:
			return new String[] { label(b == null ? null : b.getYesButtonLabel(), IDialogConstants.YES_LABEL),
					label(b == null ? null : b.getNoButtonLabel(), IDialogConstants.NO_LABEL) };
		case CONFIRM:
			return new String[] { ok, label(b == null ? null : b.getCancelButtonLabel(), IDialogConstants.CANCEL_LABEL) };
		default:
			// ERROR, WARNING, INFORMATION and any other kind get a single OK button.
			return new String[] { ok };
		}
	}

	/** @return whether the first button (OK or Yes) was pressed */
	public static boolean open(ITransBrandingProvider branding, int kind, Shell parent, String title, String message,
			int style) {
		TransMessageDialog dialog = new TransMessageDialog(branding, parent, title, message, kind,
				getButtonLabels(branding, kind), 0);
		// style is added to the shell style; the openError to openQuestion helpers pass 0, which
		// keeps the standard style.
		dialog.setShellStyle(dialog.getShellStyle() | style);
		// Any result other than index 0 gives false; openError, openWarning and openInformation
		// ignore the result.
		return dialog.open() == 0;
	}

	public static void openError(ITransBrandingProvider branding, Shell parent, String title, String message) {
		open(branding, ERROR, parent, title, message, 0);
	}

	public static void openWarning(ITransBrandingProvider branding, Shell parent, String title, String message) {
		open(branding, WARNING, parent, title, message, 0);
	}

	public static void openInformation(ITransBrandingProvider branding, Shell parent, String title, String message) {
		open(branding, INFORMATION, parent, title, message, 0);
	}

	public static boolean openConfirm(ITransBrandingProvider branding, Shell parent, String title, String message) {
		return open(branding, CONFIRM, parent, title, message, 0);
	}

	public static boolean openQuestion(ITransBrandingProvider branding, Shell parent, String title, String message) {
		return open(branding, QUESTION, parent, title, message, 0);
	}

	static String label(String label, String fallback) {
		// Only null selects the fallback; an empty label is kept as it is.
		return label == null ? fallback : label;
	}
}
