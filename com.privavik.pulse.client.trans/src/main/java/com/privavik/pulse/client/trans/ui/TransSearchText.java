package com.privavik.pulse.client.trans.ui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

/**
 * Search field that shows the given hint while empty.
 */
public class TransSearchText extends TransText {
	public TransSearchText(String transName, ITransBrandingProvider branding, Composite parent, String message) {
		super(transName, branding, parent, SWT.SINGLE | SWT.BORDER | SWT.SEARCH | SWT.ICON_CANCEL);
		setMessage(message == null ? "" : message);
	}
}
