/*
 * Draws the logo at the left of column 0 for elements marked as top level, then lets the inherited
 * rendering draw the cell shifted right by the logo width plus 4; column 0 of other rows gets the
 * same shift, or 16 pixels without a logo.
 */
package com.privavik.pulse.client.trans.ui;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;

/**
 * Renderer of a navigation list: top-level rows start with the logo, the other rows are
 * indented below them.
 */
public class NavTreeRowRenderer extends TransTableRowRenderer {
	private final Image logo;
	private final Set<Object> topLevelObjects = new HashSet<Object>();

	public NavTreeRowRenderer(Image logo) {
		super(logo == null ? 0 : logo.getBounds().height + 4);
		this.logo = logo;
		setShowHeader(false);
	}

	public void markAsTopLevelObject(Object element) {
		topLevelObjects.add(element);
	}

	@Override
	protected boolean renderCell(GC gc, TransTableContext ctx, int yDelta, TransTableItem item, int col, int xDelta) {
		int indent = logo == null ? 16 : logo.getBounds().width + 4;
		if (col == 0 && topLevelObjects.contains(item.getData())) {
			if (logo != null) {
				Rectangle cell = item.bounds[col];
				// The logo is inset 2 pixels and centred vertically; Math.max pins it to the top
				// of rows shorter than it, and cell height 30 with logo height 20 gives a y offset
				// of 5.
				gc.drawImage(logo, cell.x + 2, cell.y + Math.max(0, (cell.height - logo.getBounds().height) / 2));
			}
			return super.renderCell(gc, ctx, yDelta, item, col, xDelta + indent);
		}
		return super.renderCell(gc, ctx, yDelta, item, col, xDelta + (col == 0 ? indent : 0));
	}
}
