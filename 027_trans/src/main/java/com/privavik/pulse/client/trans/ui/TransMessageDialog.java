package com.privavik.pulse.client.trans.ui;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Shell;

/**
 * Message dialog with the image and button labels of a dialog branding. The kinds are those of
 * MessageDialog (ERROR, INFORMATION, QUESTION, WARNING, CONFIRM).
 */
public class TransMessageDialog extends MessageDialog {
	protected final ITransDialogBrandingProvider branding;
	private final int kind;

	public TransMessageDialog(ITransDialogBrandingProvider branding, Shell parentShell, String title, String message,
			int kind, String[] buttonLabels, int defaultIndex) {
		super(parentShell, title, null, message, kind, buttonLabels, defaultIndex);
		this.branding = branding;
		this.kind = kind;
	}

	@Override
	public Image getImage() {
		Image image = branding.getMessageDialogImage(kind);
		return image != null ? image : super.getImage();
	}

	public static boolean open(ITransDialogBrandingProvider branding, int kind, Shell parent, String title,
			String message, int style) {
		String[] labels;
		switch (kind) {
		case QUESTION:
			labels = new String[] { label(branding.getYesButtonLabel(), IDialogConstants.YES_LABEL),
					label(branding.getNoButtonLabel(), IDialogConstants.NO_LABEL) };
			break;
		case CONFIRM:
			labels = new String[] { label(branding.getOKButtonLabel(), IDialogConstants.OK_LABEL),
					label(branding.getCancelButtonLabel(), IDialogConstants.CANCEL_LABEL) };
			break;
		default:
			labels = new String[] { label(branding.getOKButtonLabel(), IDialogConstants.OK_LABEL) };
		}
		TransMessageDialog dialog = new TransMessageDialog(branding, parent, title, message, kind, labels, 0);
		dialog.setShellStyle(dialog.getShellStyle() | style);
		return dialog.open() == 0;
	}

	public static void openError(ITransDialogBrandingProvider branding, Shell parent, String title, String message) {
		open(branding, ERROR, parent, title, message, 0);
	}

	public static void openWarning(ITransDialogBrandingProvider branding, Shell parent, String title, String message) {
		open(branding, WARNING, parent, title, message, 0);
	}

	public static void openInformation(ITransDialogBrandingProvider branding, Shell parent, String title,
			String message) {
		open(branding, INFORMATION, parent, title, message, 0);
	}

	public static boolean openConfirm(ITransDialogBrandingProvider branding, Shell parent, String title,
			String message) {
		return open(branding, CONFIRM, parent, title, message, 0);
	}

	public static boolean openQuestion(ITransDialogBrandingProvider branding, Shell parent, String title,
			String message) {
		return open(branding, QUESTION, parent, title, message, 0);
	}

	static String label(String label, String fallback) {
		return label == null ? fallback : label;
	}
}
