package com.privavik.pulse.client.trans.ui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TypedListener;

/**
 * Label that notifies selection listeners when clicked while enabled.
 */
public class TransClickableLabel extends TransLabel {

	public TransClickableLabel(String transName, ITransBrandingProvider branding, Composite parent) {
		this(transName, branding, parent, SWT.NONE);
	}

	public TransClickableLabel(String transName, ITransBrandingProvider branding, Composite parent, int style) {
		super(transName, branding, parent, style);
		setCursor(getDisplay().getSystemCursor(SWT.CURSOR_HAND));
		addListener(SWT.MouseUp, e -> {
			if (e.button == 1 && isEnabled() && e.x >= 0 && e.y >= 0 && e.x < getSize().x && e.y < getSize().y)
				notifyListeners(SWT.Selection, e);
		});
	}

	public void addSelectionListener(SelectionListener listener) {
		TypedListener typed = new TypedListener(listener);
		addListener(SWT.Selection, typed);
		addListener(SWT.DefaultSelection, typed);
	}

	public void removeSelectionListener(SelectionListener listener) {
		removeListener(SWT.Selection, listener);
		removeListener(SWT.DefaultSelection, listener);
	}
}
