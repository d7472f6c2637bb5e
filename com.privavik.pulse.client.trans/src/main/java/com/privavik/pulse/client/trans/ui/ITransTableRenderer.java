package com.privavik.pulse.client.trans.ui;

import org.eclipse.swt.graphics.GC;

/**
 * Draws the rows of a TransTable of elements E: layout works out the row height and column widths, paintCell
 * draws one cell of one row.
 */
public interface ITransTableRenderer<E> {
	public void layout(TransTableContext context);

	public int getRowHeight();

	public boolean isShowHeader();

	public int[] getColumnWidths();

	public void paintCell(GC gc, TransTableContext context, TransTableItem item, int column);
}
