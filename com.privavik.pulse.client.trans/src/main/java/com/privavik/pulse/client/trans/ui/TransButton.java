package com.privavik.pulse.client.trans.ui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

/**
 * Push button of the trans widgets; TransCheckbox, TransRadio and TransToggle are its other kinds.
 * A push button given a tooltip and no text of its own (an image button) shows the tooltip as its
 * text beside the image.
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

	@Override
	public void setToolTipText(String string) {
		String label = (getStyle() & SWT.PUSH) == 0 ? null : TransCompatibility.toolTipLabel(this, getText(), getToolTipText(), string);
		super.setToolTipText(string);
		if (label != null)
			super.setText(label);
	}

	/** On GTK a background of its own hides the mark of a check box or radio button: those show their parent's. */
	@Override
	public void setBackground(Color color) {
		if ((getStyle() & (SWT.CHECK | SWT.RADIO)) == 0 || !"gtk".equals(SWT.getPlatform()))
			super.setBackground(color);
	}

	public void setBackgroundContributor(ITransBackgroundContributor contributor) {
		TransCompatibility.applyBackground(this, contributor);
	}
}
