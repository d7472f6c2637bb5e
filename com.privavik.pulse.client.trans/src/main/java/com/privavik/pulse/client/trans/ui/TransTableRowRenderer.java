/*
 * Draws one line per table row: each cell's image, then its text trimmed with "..." to fit. layout
 * derives row height from the table font and a minimum. It then derives column widths and offsets
 * from the columns' layout data. Pixel data, fit-tight data, or the current width when no data is
 * set give fixed widths, and weight columns share what is left of the client area. TransTable
 * reads the widths and row height after calling layout, then calls paintCell for each cell once
 * the row's bounds are filled in.
 */
package com.privavik.pulse.client.trans.ui;

import org.eclipse.jface.viewers.ColumnLayoutData;
import org.eclipse.jface.viewers.ColumnPixelData;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;

/**
 * Renderer of one line per row: each cell shows its image and its text, cut with "..." when too wide.
 * Column widths follow the columns' layout data (pixels, fit tight, or a share of the rest by weight).
 */
public class TransTableRowRenderer implements ITransTableRenderer<Object> {
	/**
	 * A value of 0 lets the font alone decide the row height.
	 */
	protected int minimumRowHeight;
	protected int rowHeight;
	protected int headerRowHeight;
	protected int textVerticalIndent;
	protected boolean showHeader = true;
	protected int columnSpacing = 4;
	protected int[] columnWidths;
	protected int[] columnOffsets;
	protected int scrollThickness = 12;
	protected int scrollSpacing = 2;
	/** Scroll state for renderers that place the rows themselves. */
	protected int scrollingExtents = -1;
	protected int scrollingLocation;
	protected int scrollingMaximum;
	protected int scrollingThumb;
	protected int scrollingAbsolute;
	protected double scrollingScale;

	public TransTableRowRenderer() {
		this(0);
	}

	public TransTableRowRenderer(int minimumRowHeight) {
		this.minimumRowHeight = minimumRowHeight;
	}

	public void setShowHeader(boolean showHeader) {
		this.showHeader = showHeader;
	}

	public boolean isShowHeader() {
		return showHeader;
	}

	public int getRowHeight() {
		return rowHeight;
	}

	public int[] getColumnWidths() {
		return columnWidths;
	}

	public void layout(TransTableContext context) {
		GC gc = new GC(context.table);
		gc.setFont(context.table.getFont());
		int lineHeight = gc.getFontMetrics().getHeight();
		gc.dispose();
		// Example: a 15-pixel font with a minimum of 24 gives an indent of (24-15)/2+1 = 5 and a
		// height of 25. With a minimum of 0, it gives an indent of 1 and a height of 17.
		if (lineHeight < minimumRowHeight) {
			textVerticalIndent = (minimumRowHeight - lineHeight) / 2 + 1;
			rowHeight = minimumRowHeight + 1;
		} else {
			textVerticalIndent = 1;
			rowHeight = lineHeight + 2;
		}
		headerRowHeight = showHeader ? lineHeight + 2 : 0;
		Rectangle area = context.table.getClientArea();
		// 16 pixels are reserved at the left for the check box when the table has check boxes.
		int fixed = context.checked ? 16 : 0;
		long weight = 0;
		columnWidths = new int[context.columnCount];
		for (int i = 0; i < context.columnCount; i++) {
			ColumnLayoutData data = context.columns[i].getLayoutData();
			if (data instanceof ColumnPixelData)
				columnWidths[i] = ((ColumnPixelData) data).width;
			else if (data instanceof TransColumnFitTightData)
				columnWidths[i] = ((TransColumnFitTightData) data).calculateWidth(context, i);
			else if (data instanceof ColumnWeightData)
				weight += ((ColumnWeightData) data).weight;
			else
				columnWidths[i] = context.columns[i].getWidth();
			// Sums the set widths and the gaps between columns. Weight columns add nothing here
			// because their width is still 0.
			fixed += columnWidths[i] + (i + 1 < context.columnCount ? columnSpacing : 0);
		}
		// Clamped so that columns already wider than the area leave weight columns only their
		// minimumWidth.
		int spare = Math.max(0, area.width - fixed);
		// A lone column with no weight is stretched to fill the area, minus the check box space.
		if (weight == 0 && context.columnCount == 1 && columnWidths[0] < area.width - (context.checked ? 16 : 0))
			columnWidths[0] = Math.max(columnWidths[0], area.width - (context.checked ? 16 : 0));
		columnOffsets = new int[context.columnCount];
		int offset = context.checked ? 16 : 0;
		for (int i = 0; i < context.columnCount; i++) {
			ColumnLayoutData data = context.columns[i].getLayoutData();
			// Example: spare 300 with weights 1 and 2 gives widths 100 and 200, each raised to its
			// minimumWidth if smaller. The long product keeps spare times weight from overflowing
			// an int.
			if (weight > 0 && data instanceof ColumnWeightData)
				columnWidths[i] = Math.max(((ColumnWeightData) data).minimumWidth,
						(int) ((long) spare * ((ColumnWeightData) data).weight / weight));
			// Offsets start after the check box space and step by each width plus columnSpacing.
			columnOffsets[i] = offset;
			offset += columnWidths[i] + columnSpacing;
		}
	}

	public void paintCell(GC gc, TransTableContext context, TransTableItem item, int column) {
		renderCell(gc, context, 0, item, column, 0);
	}

	/**
	 * Draws one cell; yDelta moves the text up, xDelta moves it right. Returns whether the text fit.
	 */
	protected boolean renderCell(GC gc, TransTableContext ctx, int yDelta, TransTableItem item, int col, int xDelta) {
		Rectangle cell = item.bounds[col];
		Image image = item.getImage(col);
		// The text starts 2 pixels inside the cell. An image moves it right by the image width
		// plus 4.
		int x = cell.x + xDelta + 2;
		if (image != null) {
			Rectangle ib = image.getBounds();
			gc.drawImage(image, x, cell.y + Math.max(0, (cell.height - ib.height) / 2));
			x += ib.width + 4;
		}
		int lineHeight = gc.getFontMetrics().getHeight();
		int y = cell.y + Math.max(0, (cell.height - lineHeight) / 2) - yDelta;
		// The text may run up to 1 pixel short of the cell's right edge.
		return renderCropped(gc, item.strings[col], x, y, cell.x + cell.width - x - 1);
	}

	/** Draws text at x, y, cut to width with "..."; returns false when it had to be cut. */
	protected boolean renderCropped(GC gc, String text, int x, int y, int width) {
		// Null text draws nothing and counts as fitting.
		if (text == null)
			return true;
		if (gc.textExtent(text).x <= width) {
			gc.drawText(text, x, y, SWT.DRAW_TRANSPARENT);
			return true;
		}
		int end = text.length();
		// Drops one character at a time until the text plus "..." fits. At end 0, only "..." is
		// drawn, even if it is still too wide.
		while (end > 0 && gc.textExtent(text.substring(0, end) + "...").x > width)
			end--;
		gc.drawText(text.substring(0, end) + "...", x, y, SWT.DRAW_TRANSPARENT);
		return false;
	}
}
