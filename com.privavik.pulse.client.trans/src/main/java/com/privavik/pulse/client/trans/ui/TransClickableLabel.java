package com.privavik.pulse.client.trans.ui;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

/**
 * Label that notifies selection listeners when clicked while enabled. One given a tooltip and no
 * text of its own (an image button) shows the tooltip beside its image, so it has a label to click.
 */
public class TransClickableLabel extends TransLabel {
	private final Map<SelectionListener, Listener> selectionListeners = new HashMap<SelectionListener, Listener>();

	public TransClickableLabel(String transName, ITransBrandingProvider branding, Composite parent) {
		this(transName, branding, parent, SWT.NONE);
	}

	public TransClickableLabel(String transName, ITransBrandingProvider branding, Composite parent, int style) {
		super(transName, branding, parent, style);
		setCursor(getDisplay().getSystemCursor(SWT.CURSOR_HAND));
		addListener(SWT.MouseUp, e -> {
			if (e.button == 1 && isEnabled() && getClientArea().contains(e.x, e.y)) {
				// a fresh event: the mouse event, retyped, would reach the selection listeners twice
				Event selection = new Event();
				selection.x = e.x;
				selection.y = e.y;
				selection.stateMask = e.stateMask;
				notifyListeners(SWT.Selection, selection);
			}
		});
	}

	@Override
	public void setToolTipText(String string) {
		String label = TransCompatibility.toolTipLabel(this, getText(), getToolTipText(), string);
		super.setToolTipText(string);
		if (label != null)
			super.setText(label);
	}

	public void addSelectionListener(SelectionListener listener) {
		Listener untyped = e -> listener.widgetSelected(new SelectionEvent(e));
		selectionListeners.put(listener, untyped);
		addListener(SWT.Selection, untyped);
	}

	public void removeSelectionListener(SelectionListener listener) {
		Listener untyped = selectionListeners.remove(listener);
		if (untyped != null)
			removeListener(SWT.Selection, untyped);
	}
}
