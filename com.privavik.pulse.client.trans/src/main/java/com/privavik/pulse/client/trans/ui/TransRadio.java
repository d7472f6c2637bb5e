/*
 * A trans button built with the SWT.RADIO style. getRadio hands back the widget itself, typed as a
 * Button.
 */
package com.privavik.pulse.client.trans.ui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

public class TransRadio extends TransButton {
	public TransRadio(String transName, ITransBrandingProvider branding, Composite parent) {
		super(transName, branding, parent, SWT.RADIO);
	}

	public Button getRadio() {
		return this;
	}
}
