/*
 * Draws each row as an image scaled into a thumbWidth-wide box, with the title to its right. The
 * title is capped at maxTitleWidth and trimmed with "...". The minimum row height is thumbHeight
 * plus 4, and the header is hidden.
 */
package com.privavik.pulse.client.trans.ui;

import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;

/**
 * Renderer of rows with a thumbnail of thumbWidth x thumbHeight and the title beside it, the
 * title at most maxTitleWidth wide.
 */
public class TransTableThumbTitleRenderer extends TransTableRowRenderer {
	private final int thumbWidth;
	private final int maxTitleWidth;

	public TransTableThumbTitleRenderer(int thumbWidth, int thumbHeight, int maxTitleWidth) {
		super(thumbHeight + 4);
		this.thumbWidth = thumbWidth;
		this.maxTitleWidth = maxTitleWidth;
		setShowHeader(false);
	}

	@Override
	protected boolean renderCell(GC gc, TransTableContext ctx, int yDelta, TransTableItem item, int col, int xDelta) {
		Rectangle cell = item.bounds[col];
		Image image = item.getImage(col);
		if (image != null) {
			Rectangle ib = image.getBounds();
			// The whole image is scaled to thumbWidth by the cell height minus 4, filling a
			// 2-pixel inset whatever its own size.
			gc.drawImage(image, 0, 0, ib.width, ib.height, cell.x + 2, cell.y + 2, thumbWidth, cell.height - 4);
		}
		int x = cell.x + thumbWidth + 8;
		int y = cell.y + Math.max(0, (cell.height - gc.getFontMetrics().getHeight()) / 2);
		// Example: a cell at x 0 with thumbWidth 40 puts the title at x 48. Its width is the
		// smaller of maxTitleWidth and the rest of the cell.
		return renderCropped(gc, item.strings[col], x, y, Math.min(maxTitleWidth, cell.x + cell.width - x));
	}
}
