/*
 * Paints the clickable label in the system link colour, set at construction, and adds an underline
 * under the text part of its natural size; setUnderlined switches the underline and repaints.
 */
package com.privavik.pulse.client.trans.ui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;

/**
 * Clickable label drawn as a link: link colour, underlined unless turned off.
 */
public class TransHyperlink extends TransClickableLabel {
	private boolean underlined = true;

	public TransHyperlink(String transName, ITransBrandingProvider branding, Composite parent) {
		super(transName, branding, parent, SWT.NONE);
		setForeground(getDisplay().getSystemColor(SWT.COLOR_LINK_FOREGROUND));
	}

	public void setUnderlined(boolean underlined) {
		this.underlined = underlined;
		redraw();
	}

	@Override
	protected void doOnPaint(PaintEvent e, Rectangle area) {
		super.doOnPaint(e, area);
		if (underlined && !getText().isEmpty()) {
			Point extent = e.gc.textExtent(getText());
			Point size = computeSize(SWT.DEFAULT, SWT.DEFAULT, false);
			// Finds the label's left edge for centre and right alignment from its natural size,
			// clamped at 0 when the area is narrower than the label.
			int x = getAlignment() == SWT.CENTER ? Math.max(0, (area.width - size.x) / 2)
					: getAlignment() == SWT.RIGHT ? Math.max(0, area.width - size.x) : 0;
			// Skips the image and its gap so the line starts where the text does; e.g. size.x 60
			// and extent.x 40 move it 20 pixels right.
			x += size.x - extent.x;
			int y = Math.max(0, (area.height - extent.y) / 2) + extent.y - 1;
			// The line sits one pixel above the bottom of the vertically centred text and is cut
			// off at the right edge of the area.
			e.gc.drawLine(x, y, x + Math.min(extent.x, area.width - x), y);
		}
	}
}
