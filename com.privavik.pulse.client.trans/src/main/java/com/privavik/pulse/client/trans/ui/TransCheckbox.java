/*
 * Check box variant of the trans push button, created with the SWT.CHECK style.
 */
package com.privavik.pulse.client.trans.ui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class TransCheckbox extends TransButton {
	public TransCheckbox(String transName, ITransBrandingProvider branding, Composite parent) {
		super(transName, branding, parent, SWT.CHECK);
	}
}
