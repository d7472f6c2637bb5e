/*
 * Container for trans widgets that lets its children inherit its background. When asked, it also
 * paints a one-pixel border in the shadow colour around its edge.
 */
package com.privavik.pulse.client.trans.ui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;

/**
 * Composite of the trans widgets. Its children take over its background.
 */
public class TransComposite extends TransPaintedCanvas implements ITransBackgroundContributor {
	private boolean drawBorder;

	public TransComposite(String transName, ITransBrandingProvider branding, Composite parent) {
		this(transName, branding, parent, SWT.NONE);
	}

	public TransComposite(String transName, ITransBrandingProvider branding, Composite parent, int style) {
		super(transName, branding, parent, style);
		// INHERIT_DEFAULT makes children that have no background of their own show this
		// composite's background.
		setBackgroundMode(SWT.INHERIT_DEFAULT);
	}

	public void setDrawBorder(boolean drawBorder) {
		this.drawBorder = drawBorder;
		redraw();
	}

	@Override
	protected void doOnPaint(PaintEvent e, Rectangle clientArea) {
		if (drawBorder) {
			Rectangle r = getBounds();
			e.gc.setForeground(getDisplay().getSystemColor(SWT.COLOR_WIDGET_NORMAL_SHADOW));
			// Subtracting one keeps the right and bottom edges inside the widget; a width of 100
			// draws up to x 99.
			e.gc.drawRectangle(0, 0, r.width - 1, r.height - 1);
		}
	}
}
