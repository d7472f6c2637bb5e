/*
 * Lays out a table's items as two side-by-side lists, filling the left list top to bottom before
 * starting the right one. layout first measures the row height from the table font, then decides
 * whether the rows overflow the client area and so need a scrollbar. It splits each half's width
 * among the table columns, and finally gives every item its bounds and its up, down, left and
 * right neighbours. The scroll fields read near the start are only recomputed at the end, so a
 * scroll position set between calls is mapped using the previous call's scale.
 */
package com.privavik.pulse.tools.delivery.admin.ondemand.softwarepack;

import com.privavik.pulse.client.trans.ui.TransColumnFitTightData;
import com.privavik.pulse.client.trans.ui.TransTableContext;
import com.privavik.pulse.client.trans.ui.TransTableItem;
import com.privavik.pulse.client.trans.ui.TransTableRowRenderer;

import org.eclipse.jface.viewers.ColumnLayoutData;
import org.eclipse.jface.viewers.ColumnPixelData;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;

public class TwoColumnTableRowRenderer extends TransTableRowRenderer {

	public TwoColumnTableRowRenderer(int columnSpacing) {
		super(columnSpacing);
	}

	@Override
	public void layout(TransTableContext context) {
		Rectangle clientArea = context.table.getClientArea();
		GC gc = new GC(context.table);
		gc.setAntialias(SWT.ON);
		gc.setTextAntialias(SWT.ON);
		gc.setFont(context.table.getFont());
		int lineHeight = gc.getFontMetrics().getHeight();
		// Short fonts are centred in the minimum row height; for example, minimumRowHeight 20 and
		// lineHeight 14 give an indent of (20-14)/2+1 = 4 and a row height of 21.
		if (lineHeight < minimumRowHeight) {
			textVerticalIndent = (minimumRowHeight - lineHeight) / 2 + 1;
			rowHeight = minimumRowHeight + 1;
		} else {
			textVerticalIndent = 1;
			rowHeight = lineHeight + 2;
		}
		headerRowHeight = showHeader ? lineHeight + 2 : 0;
		gc.dispose();
		
		// items are split into two side-by-side lists; this is the number of rows in each
		final int columnCount = (context.itemCount + 1) / 2;

		// Each half gets an equal share of the width, less a 6-pixel gap between the halves; for
		// example, a width of 406 gives two halves of 200.
		int columnWidth = (clientArea.width - 6) / 2;
		
		int y = showHeader ? headerRowHeight + 3 : 0;
		int listHeight = clientArea.height - y;
		int maximumReachableOffset = listHeight;
		boolean scrollbarRequired;
		// A scrollbar is needed when fewer whole rows fit than the left half holds; for example,
		// listHeight 100 and rowHeight 21 fit 4 rows, so 5 items per half need scrolling.
		if ((int) Math.floor((double) listHeight / rowHeight) < columnCount) {
			scrollbarRequired = true;
			int fullHeight = rowHeight * columnCount + 1;
			scrollingExtents = fullHeight;
			// At or past the maximum thumb position, the shift snaps to the exact overflow, so
			// rounding in the scale cannot leave the last row partly hidden.
			if (scrollingLocation >= scrollingMaximum) {
				context.verticalItemShift = scrollingAbsolute;
			} else {
				context.verticalItemShift = (int) (scrollingLocation * scrollingScale);
			}
		} else {
			scrollbarRequired = false;
			scrollingExtents = -1;
			context.verticalItemShift = 0;
		}

		// A 16-pixel check-box area counts as fixed width ahead of the first column.
		int lastWidth = context.checked ? 16 : 0;
		long weight = 0;
		columnWidths = new int[context.columnCount];
		for (int i = 0; i < context.columnCount; i++) {
			ColumnLayoutData layoutData = context.columns[i].getLayoutData();
			if (layoutData instanceof ColumnPixelData) {
				columnWidths[i] = ((ColumnPixelData) layoutData).width;
				lastWidth += columnWidths[i];
			} else if (layoutData instanceof TransColumnFitTightData) {
				TransColumnFitTightData twfhl = (TransColumnFitTightData) layoutData;
				columnWidths[i] = twfhl.calculateWidth(context, i);
				lastWidth += columnWidths[i]; 
			} else if (layoutData instanceof ColumnWeightData) {
				ColumnWeightData cw = (ColumnWeightData) layoutData;
				weight += cw.weight;
			}
			if (i + 1 < context.columnCount) {
				lastWidth += columnSpacing;
			}
		}
		
		columnOffsets = new int[context.columnCount];
		
		int remaining = columnWidth;
		remaining -= scrollbarRequired ? (scrollThickness + scrollSpacing) : 0;
		int spare = remaining - lastWidth;
		int increment = 0;
		// Extra width goes to fixed columns only when no column is weighted; for example, a spare
		// of 90 over 3 columns gives 30 each, capped to 20.
		if (weight == 0 && spare > 0) {
			increment = Math.min(20, spare / context.columnCount);
		}
		
		int offset = context.checked ? 16 : 0;
		for (int i = 0; i < context.columnCount; i++) {
			// The last column always takes whatever width is left after the earlier columns and
			// their 2-pixel gaps, whatever its layout data says.
			if (context.columnCount - 1 == i) {
				columnWidths[i] = remaining;
			} else {
				ColumnLayoutData layoutData = context.columns[i].getLayoutData();
				if (layoutData instanceof ColumnPixelData) {
					if (increment > 0) {
						columnWidths[i] += increment;
					}
				} else if (layoutData instanceof TransColumnFitTightData) {
					if (increment > 0) {
						columnWidths[i] += increment;
					}
				} else if (layoutData instanceof ColumnWeightData) {
					int w = ((ColumnWeightData) layoutData).weight;
					// Weighted columns share the spare width in proportion to their weight; the
					// product is computed as a long so spare*w cannot overflow an int.
					columnWidths[i] = (int) ((long) spare * w / weight);
				}
			}
			
			columnOffsets[i] = offset;
			offset += columnWidths[i];
			remaining -= columnWidths[i];
			if (i + 1 < context.columnCount) {
				int columnStart = 2;
				offset += columnStart;
				remaining -= columnStart;
			}
		}

		int actualY = y;
		int actualX = clientArea.x;
		boolean leftColumn = true;
		for (int i = 0; i < context.itemCount; i++) {
			// Index columnCount starts the right list, so y returns to the top and x moves past
			// the left half and its gap.
			if (i == columnCount) {
				y = actualY;
				actualX += columnWidth + 6;
				leftColumn = false;
			}
			
			TransTableItem item = context.table.getItem(i);
			
			// Up and down follow index order across both halves, so the top item on the right
			// points up to the last item on the left.
			if (i > 0) {
				item.up = context.table.getItem(i - 1);
			} else {
				item.up = null;
			}
			if (i + 1 < context.itemCount) {
				item.down = context.table.getItem(i + 1);
			} else {
				item.down = null;
			}
			
			item.left = null;
			item.right = null;
			// Left and right link items in the same row; with an odd count, the last left item has
			// no right neighbour.
			if (leftColumn) {
				if (i + columnCount < context.itemCount) {
					item.right = context.table.getItem(i + columnCount);
				}
			} else {
				if (i - columnCount >= 0) {
					item.left = context.table.getItem(i - columnCount);
				}
			}
			
			item.overallBounds = new Rectangle(actualX, clientArea.y + y,
					columnWidth - (scrollbarRequired ? (scrollThickness + scrollSpacing) : 0), rowHeight);
			Rectangle[] bounds = new Rectangle[context.columnCount];
			for (int a = 0; a < bounds.length; a++) {
				bounds[a] = new Rectangle(actualX + columnOffsets[a], clientArea.y + y, columnWidths[a], rowHeight);
			}
			item.bounds = bounds;
			y += rowHeight;
		}
		
		if (scrollingExtents != -1) {
			// The thumb length follows the visible fraction with a 20-pixel floor; for example, a
			// listHeight of 100 with extents of 201 gives a thumb of 49.
			scrollingThumb = Math.max(20, (listHeight * listHeight / scrollingExtents));
			scrollingMaximum = maximumReachableOffset - scrollingThumb;
			scrollingScale = (double) (scrollingExtents - listHeight) / scrollingMaximum;
			scrollingAbsolute = scrollingExtents - listHeight;
		}
	}

}
