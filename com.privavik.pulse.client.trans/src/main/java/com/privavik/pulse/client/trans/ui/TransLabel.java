/*
 * Paints a label on a canvas. The constructor strips the WRAP and alignment bits from the style
 * given to the canvas and keeps them in fields. computeSize and doOnPaint both build a TextLayout
 * through newLayout and place the image and its gap in front of the text. Every setter only
 * redraws and none lays out, so a parent's layout picks up a new size only when it is laid out
 * again.
 */
package com.privavik.pulse.client.trans.ui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.graphics.TextLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * Label drawn on a canvas: an image followed by the text. With SWT.WRAP the text wraps to the
 * width; with cropping on, text that does not fit ends in "..."; the drop effect draws a shadow.
 * Alignment comes from SWT.LEFT, SWT.CENTER or SWT.RIGHT.
 */
public class TransLabel extends TransPaintedCanvas {
	private static final int GAP = 4;
	private final boolean wrap;
	private String text = "";
	private Image image;
	private int alignment;
	private boolean cropEnabled;
	private boolean dropEffect;

	public TransLabel(ITransBrandingProvider branding, Composite parent) {
		this("label", branding, parent, SWT.NONE);
	}

	public TransLabel(ITransBrandingProvider branding, Composite parent, int style) {
		this("label", branding, parent, style);
	}

	public TransLabel(String transName, ITransBrandingProvider branding, Composite parent) {
		this(transName, branding, parent, SWT.NONE);
	}

	public TransLabel(String transName, ITransBrandingProvider branding, Composite parent, int style) {
		// The WRAP and alignment bits are removed before reaching the canvas and handled in this
		// class.
		super(transName, branding, parent, style & ~(SWT.WRAP | SWT.LEFT | SWT.CENTER | SWT.RIGHT));
		wrap = (style & SWT.WRAP) != 0;
		// CENTER wins when both CENTER and RIGHT are set; anything else is LEFT.
		alignment = (style & SWT.CENTER) != 0 ? SWT.CENTER : (style & SWT.RIGHT) != 0 ? SWT.RIGHT : SWT.LEFT;
	}

	public void setText(String text) {
		this.text = text == null ? "" : text;
		redraw();
	}

	public String getText() {
		return text;
	}

	public void setImage(Image image) {
		this.image = image;
		redraw();
	}

	public Image getImage() {
		return image;
	}

	public void setAlignment(int alignment) {
		this.alignment = alignment;
		redraw();
	}

	public int getAlignment() {
		return alignment;
	}

	public void setCropEnabled(boolean cropEnabled) {
		this.cropEnabled = cropEnabled;
		redraw();
	}

	public void setDropEffect(boolean dropEffect) {
		this.dropEffect = dropEffect;
		redraw();
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		redraw();
	}

	private TextLayout newLayout(int width) {
		TextLayout layout = new TextLayout(getDisplay());
		layout.setFont(getFont());
		layout.setText(text);
		layout.setAlignment(alignment);
		// Without wrap, or with a width of 0 or less, the layout keeps its natural width.
		if (wrap && width > 0)
			layout.setWidth(width);
		return layout;
	}

	private int imageWidth() {
		// The GAP between image and text counts only when there is text.
		return image == null ? 0 : image.getBounds().width + (text.isEmpty() ? 0 : GAP);
	}

	@Override
	public Point computeSize(int wHint, int hHint, boolean changed) {
		// With a width hint, the text gets what is left after the image, at least 1 pixel, so
		// wrapped text reports its height at that width; e.g. wHint 200 with a 16-pixel image and
		// text gives a layout width of 200 - 20 = 180.
		TextLayout layout = newLayout(wHint == SWT.DEFAULT ? -1 : Math.max(1, wHint - imageWidth()));
		// Empty text measures as nothing, so an empty label without an image is 0 by 0.
		Rectangle bounds = text.isEmpty() ? new Rectangle(0, 0, 0, 0) : layout.getBounds();
		layout.dispose();
		// The drop effect adds one pixel in each direction for the offset shadow.
		int width = imageWidth() + bounds.width + (dropEffect ? 1 : 0);
		int height = Math.max(image == null ? 0 : image.getBounds().height, bounds.height + (dropEffect ? 1 : 0));
		// Given hints are returned unchanged; only the missing dimensions are measured.
		return new Point(wHint == SWT.DEFAULT ? width : wHint, hHint == SWT.DEFAULT ? height : hHint);
	}

	@Override
	protected void doOnPaint(PaintEvent e, Rectangle area) {
		GC gc = e.gc;
		Point size = computeSize(SWT.DEFAULT, SWT.DEFAULT, false);
		// Wrapped text is not shifted for centring here, because the TextLayout alignment already
		// centres each line within the wrap width.
		int x = alignment == SWT.CENTER && !wrap ? Math.max(0, (area.width - size.x) / 2)
				: alignment == SWT.RIGHT ? Math.max(0, area.width - size.x) : 0;
		if (image != null) {
			gc.drawImage(image, x, Math.max(0, (area.height - image.getBounds().height) / 2));
			x += imageWidth();
		}
		if (text.isEmpty())
			return;
		int width = area.width - x;
		// Cropping applies only to single-line text; wrapped text is shown in full.
		String shown = cropEnabled && !wrap ? crop(gc, text, width) : text;
		if (cropEnabled)
			setToolTipText(shown.equals(text) ? null : text);
		TextLayout layout = newLayout(wrap ? width : -1);
		layout.setText(shown);
		// Wrapped text starts at the top; single-line text is centred vertically.
		int y = wrap ? 0 : Math.max(0, (area.height - layout.getBounds().height) / 2);
		if (dropEffect) {
			gc.setForeground(getDisplay().getSystemColor(SWT.COLOR_WIDGET_NORMAL_SHADOW));
			// The shadow is drawn first, one pixel right and down, so the text drawn next covers
			// it.
			layout.draw(gc, x + 1, y + 1);
		}
		gc.setForeground(isEnabled() ? getForeground() : getDisplay().getSystemColor(SWT.COLOR_WIDGET_DISABLED_FOREGROUND));
		layout.draw(gc, x, y);
		layout.dispose();
	}

	/**
	 * Returns the text unchanged if it fits. Otherwise it drops characters from the end one at a
	 * time until the rest plus "..." fits, down to "..." alone. Each step measures once, so the
	 * cost grows with the text length.
	 */
	static String crop(GC gc, String text, int width) {
		if (gc.textExtent(text).x <= width)
			return text;
		int end = text.length();
		while (end > 0 && gc.textExtent(text.substring(0, end) + "...").x > width)
			end--;
		return text.substring(0, end) + "...";
	}
}
