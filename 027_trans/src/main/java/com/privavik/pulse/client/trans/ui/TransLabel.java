package com.privavik.pulse.client.trans.ui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * Label of the trans widgets. With cropping on, text wider than the label ends in "..." and the
 * full text becomes the tooltip.
 */
public class TransLabel extends Label implements ITransBackgroundContributorAware {
	protected final ITransBrandingProvider branding;
	private String fullText = "";
	private boolean cropEnabled;

	public TransLabel(ITransBrandingProvider branding, Composite parent) {
		this(null, branding, parent, SWT.NONE);
	}

	public TransLabel(ITransBrandingProvider branding, Composite parent, int style) {
		this(null, branding, parent, style);
	}

	public TransLabel(String transName, ITransBrandingProvider branding, Composite parent) {
		this(transName, branding, parent, SWT.NONE);
	}

	public TransLabel(String transName, ITransBrandingProvider branding, Composite parent, int style) {
		super(parent, style);
		this.branding = branding;
		addListener(SWT.Resize, e -> crop());
	}

	@Override
	protected void checkSubclass() {
	}

	public void setBackgroundContributor(ITransBackgroundContributor contributor) {
		TransCompatibility.applyBackground(this, contributor);
	}

	public ITransAccessControl findAccessControl() {
		return TransCompatibility.findAccessControl(this);
	}

	@Override
	public void setText(String text) {
		fullText = text == null ? "" : text;
		super.setText(fullText);
		crop();
	}

	@Override
	public String getText() {
		return fullText;
	}

	public void setCropEnabled(boolean cropEnabled) {
		this.cropEnabled = cropEnabled;
		crop();
	}

	private void crop() {
		if (!cropEnabled || getImage() != null)
			return;
		int width = getSize().x;
		GC gc = new GC(this);
		String shown = fullText;
		if (width > 0 && gc.textExtent(shown).x > width) {
			int end = shown.length();
			while (end > 0 && gc.textExtent(fullText.substring(0, end) + "...").x > width)
				end--;
			shown = fullText.substring(0, end) + "...";
		}
		gc.dispose();
		super.setText(shown);
		setToolTipText(shown.equals(fullText) ? null : fullText);
	}
}
