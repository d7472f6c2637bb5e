package com.privavik.pulse.client.trans.ui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;

/**
 * Clickable label drawn as a link: link colour, underlined unless turned off.
 */
public class TransHyperlink extends TransClickableLabel {
	private boolean underlined = true;

	public TransHyperlink(String transName, ITransBrandingProvider branding, Composite parent) {
		super(transName, branding, parent, SWT.NONE);
		setForeground(getDisplay().getSystemColor(SWT.COLOR_LINK_FOREGROUND));
		addPaintListener(e -> {
			if (underlined && !getText().isEmpty()) {
				Point extent = e.gc.textExtent(getText());
				int x = (getStyle() & SWT.RIGHT) != 0 ? getSize().x - extent.x
						: (getStyle() & SWT.CENTER) != 0 ? (getSize().x - extent.x) / 2 : 0;
				e.gc.setForeground(getForeground());
				e.gc.drawLine(x, extent.y - 1, x + extent.x, extent.y - 1);
			}
		});
	}

	public void setUnderlined(boolean underlined) {
		this.underlined = underlined;
		redraw();
	}
}
