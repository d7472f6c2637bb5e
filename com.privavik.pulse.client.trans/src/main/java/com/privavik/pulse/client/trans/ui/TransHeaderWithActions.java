/*
 * Paints the TransGroup header as usual, then, if drawLine was set at construction, adds a
 * shadow-coloured line along the bottom edge of the widget.
 */
package com.privavik.pulse.client.trans.ui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;

/**
 * A group header alone: title and actions, with an optional line under them.
 */
public class TransHeaderWithActions extends TransGroup {
	private final boolean drawLine;

	public TransHeaderWithActions(String transName, ITransBrandingProvider branding, Composite parent) {
		this(transName, branding, parent, false);
	}

	public TransHeaderWithActions(String transName, ITransBrandingProvider branding, Composite parent, boolean drawLine) {
		super(transName, branding, parent);
		this.drawLine = drawLine;
	}

	@Override
	protected void doOnPaint(PaintEvent e, Rectangle clientArea) {
		super.doOnPaint(e, clientArea);
		if (drawLine) {
			// getBounds gives the full widget size, so the line spans the whole width including
			// the header, and height - 1 puts it on the last visible pixel row.
			Rectangle all = getBounds();
			e.gc.setForeground(getDisplay().getSystemColor(SWT.COLOR_WIDGET_NORMAL_SHADOW));
			e.gc.drawLine(0, all.height - 1, all.width, all.height - 1);
		}
	}
}
