/*
 * Opens a TransMessageDialog near the lower right corner of its parent shell, or of the display
 * when there is no parent. An image given explicitly takes the place of the branding's image for
 * the kind. The static openers pass the caller's labels unchanged and return the button index from
 * open.
 */
package com.privavik.pulse.client.trans.ui;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Shell;

/**
 * Message dialog that opens in the bottom right corner of its parent shell. open returns the
 * index of the button pressed.
 */
public class TransNotificationPopup extends TransMessageDialog {
	private Image image;

	public TransNotificationPopup(ITransBrandingProvider branding, Shell parentShell, String title,
			String message, int kind, String[] buttonLabels) {
		super(branding, parentShell, title, message, kind, buttonLabels, 0);
	}

	public TransNotificationPopup(ITransBrandingProvider branding, Shell parentShell, String title,
			String message, Image image, String[] buttonLabels) {
		// With kind NONE, getImage returns the given image or, if that is null, the
		// TransMessageDialog lookup for NONE.
		this(branding, parentShell, title, message, NONE, buttonLabels);
		this.image = image;
	}

	public void setImage(Image image) {
		this.image = image;
	}

	@Override
	public Image getImage() {
		return image != null ? image : super.getImage();
	}

	@Override
	protected Point getInitialLocation(Point initialSize) {
		Shell parent = getParentShell();
		Rectangle area = parent != null ? parent.getBounds() : getShell().getDisplay().getClientArea();
		// The dialog's bottom right corner sits 10 pixels in from the area's; e.g. a parent at x
		// 100 with width 800 and a dialog 300 wide give x 100 + 800 - 300 - 10 = 590.
		return new Point(area.x + area.width - initialSize.x - 10, area.y + area.height - initialSize.y - 10);
	}

	public static int openError(ITransBrandingProvider branding, Shell parent, String title, String message,
			String closeLabel) {
		// closeLabel is the only button, so pressing it returns 0.
		return new TransNotificationPopup(branding, parent, title, message, ERROR, new String[] { closeLabel }).open();
	}

	public static int openConfirm(ITransBrandingProvider branding, Shell parent, String title, String message,
			String[] labels) {
		return new TransNotificationPopup(branding, parent, title, message, CONFIRM, labels).open();
	}

	public static int openQuestion(ITransBrandingProvider branding, Shell parent, String title, String message,
			String[] labels) {
		return new TransNotificationPopup(branding, parent, title, message, QUESTION, labels).open();
	}
}
