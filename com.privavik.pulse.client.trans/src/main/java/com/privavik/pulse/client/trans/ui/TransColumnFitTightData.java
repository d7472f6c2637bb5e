/*
 * Computes a fixed, non-resizable column width from the header text and from each cell's text and
 * image, measured in the table font.
 */
package com.privavik.pulse.client.trans.ui;

import org.eclipse.jface.viewers.ColumnLayoutData;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.TableItem;

/**
 * Column width that just fits the widest cell (text plus image) or the header.
 */
public class TransColumnFitTightData extends ColumnLayoutData {
	public TransColumnFitTightData() {
		super(false);
	}

	public int calculateWidth(TransTableContext context, int column) {
		GC gc = new GC(context.table);
		gc.setFont(context.table.getFont());
		int width = gc.textExtent(context.table.getColumn(column).getText()).x;
		for (TableItem item : context.table.getItems()) {
			Image image = item.getImage(column);
			// An image adds its width plus a 4-pixel gap; for example, text 50 wide and a 16-pixel
			// image give 70.
			int w = gc.textExtent(item.getText(column)).x + (image == null ? 0 : image.getBounds().width + 4);
			width = Math.max(width, w);
		}
		gc.dispose();
		// Adds 10 pixels of padding, so a widest cell of 70 yields 80.
		return width + 10;
	}
}
