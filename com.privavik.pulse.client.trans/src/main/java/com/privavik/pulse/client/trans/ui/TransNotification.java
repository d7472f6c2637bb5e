/*
 * Lays out a two-column grid: the image label on the left spans three rows, and the wrapping
 * message, the detail and the link are stacked on the right. The widget starts hidden. show fills
 * all four, stores the link action, makes the widget visible and lays out the parent again. hide
 * only makes it invisible.
 */
package com.privavik.pulse.client.trans.ui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * Inline notification: an image, a message and a detail line, with an optional link that runs
 * an action. Hidden until shown.
 */
public class TransNotification extends TransComposite {
	private final TransLabel image;
	private final TransLabel message;
	private final TransLabel detail;
	private final TransHyperlink link;
	private Runnable linkAction;

	public TransNotification(String transName, ITransBrandingProvider branding, Composite parent) {
		super(transName, branding, parent);
		setLayout(new GridLayout(2, false));
		image = new TransLabel(branding, this);
		// The vertical span of 3 keeps the image beside all three right-hand rows.
		image.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false, 1, 3));
		message = new TransLabel(branding, this, SWT.WRAP);
		message.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		detail = new TransLabel(branding, this, SWT.WRAP);
		detail.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false));
		link = new TransHyperlink(transName + ".link", branding, this);
		link.addListener(SWT.Selection, e -> {
			// linkAction is read at click time, so each show replaces it, and a null action makes
			// the link do nothing.
			if (linkAction != null)
				linkAction.run();
		});
		setVisible(false);
	}

	public void show(Image image, String message, String detail, String linkText, Runnable linkAction) {
		this.image.setImage(image);
		this.message.setText(message == null ? "" : message);
		this.detail.setText(detail == null ? "" : detail);
		this.link.setText(linkText == null ? "" : linkText);
		// A null link text hides the link; an empty one keeps it visible with no text.
		this.link.setVisible(linkText != null);
		this.linkAction = linkAction;
		setVisible(true);
		// The parent is laid out so the now-visible notification gets space; hide does not do
		// this, so the space stays until the parent's next layout.
		getParent().layout(true, true);
	}

	public void hide() {
		setVisible(false);
	}
}
