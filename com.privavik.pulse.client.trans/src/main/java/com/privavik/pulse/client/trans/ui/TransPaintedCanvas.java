/*
 * Every SWT paint of the canvas goes through onPaint to doOnPaint, together with the current
 * client area. Subclasses override doOnPaint to draw.
 */
package com.privavik.pulse.client.trans.ui;

import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;

/**
 * Canvas that draws itself in doOnPaint.
 */
public class TransPaintedCanvas extends TransCanvas {

	public TransPaintedCanvas(String transName, ITransBrandingProvider branding, Composite parent, int style) {
		super(transName, branding, parent, style);
		addPaintListener(this::onPaint);
	}

	protected void onPaint(PaintEvent e) {
		doOnPaint(e, getClientArea());
	}

	/**
	 * The base version draws nothing, so the canvas shows only its background.
	 */
	protected void doOnPaint(PaintEvent e, Rectangle clientArea) {
	}
}
