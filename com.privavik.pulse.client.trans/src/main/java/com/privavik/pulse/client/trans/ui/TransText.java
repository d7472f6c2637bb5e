package com.privavik.pulse.client.trans.ui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

/**
 * Text field of the trans widgets; single line with a border unless a style is given. An editable
 * field without a border has the background of an input field, so it is seen where it is.
 */
public class TransText extends Text implements ITransBackgroundContributorAware {
	protected final String transName;
	protected final ITransBrandingProvider branding;

	public TransText(String transName, ITransBrandingProvider branding, Composite parent) {
		this(transName, branding, parent, SWT.SINGLE | SWT.BORDER);
	}

	public TransText(String transName, ITransBrandingProvider branding, Composite parent, int style) {
		super(parent, style);
		this.transName = transName;
		this.branding = branding;
		if ((style & (SWT.BORDER | SWT.TRANSPARENT | SWT.READ_ONLY)) == 0)
			setBackground(getDisplay().getSystemColor(SWT.COLOR_LIST_BACKGROUND));
	}

	@Override
	protected void checkSubclass() {
	}

	public static int getStyleConstantsForAutoWrapWithScrolling() {
		return SWT.MULTI | SWT.WRAP | SWT.V_SCROLL | SWT.BORDER;
	}

	public static int getStyleConstantsForHorizontalAndVerticalScrolling() {
		return SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER;
	}

	public void setBackgroundContributor(ITransBackgroundContributor contributor) {
		TransCompatibility.applyBackground(this, contributor);
	}
}
