package com.privavik.pulse.client.trans.ui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

/**
 * Push button of the trans widgets; TransCheckbox, TransRadio and TransToggle are its other kinds.
 */
public class TransButton extends Button implements ITransBackgroundContributorAware {
	protected final String transName;
	protected final ITransBrandingProvider branding;

	public TransButton(String transName, ITransBrandingProvider branding, Composite parent) {
		this(transName, branding, parent, SWT.PUSH);
	}

	public TransButton(String transName, ITransBrandingProvider branding, Composite parent, int style) {
		super(parent, style);
		this.transName = transName;
		this.branding = branding;
	}

	@Override
	protected void checkSubclass() {
	}

	public void setBackgroundContributor(ITransBackgroundContributor contributor) {
		TransCompatibility.applyBackground(this, contributor);
	}
}
