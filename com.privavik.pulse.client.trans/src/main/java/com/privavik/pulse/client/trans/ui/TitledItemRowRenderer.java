/*
 * Lays each row out as two text lines beside a leading image, with an optional image at the right
 * edge; layout sizes rows to fit both lines, and renderCell draws the image, cropped title and
 * grey subtitle, reporting whether the text fit.
 */
package com.privavik.pulse.client.trans.ui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;

/**
 * Row renderer of a TitledItemTransTableVisualization: image, title, subtitle, right image.
 */
public class TitledItemRowRenderer extends TransTableRowRenderer {
	private final TitledItemTransTableVisualization<Object> visualization;
	private int extraRowSpacing;

	@SuppressWarnings("unchecked")
	public TitledItemRowRenderer(TitledItemTransTableVisualization<?> visualization) {
		super(visualization.imageSize);
		this.visualization = (TitledItemTransTableVisualization<Object>) visualization;
		setShowHeader(false);
	}

	public void setExtraRowSpacing(int extraRowSpacing) {
		this.extraRowSpacing = extraRowSpacing;
	}

	@Override
	public void layout(TransTableContext context) {
		super.layout(context);
		GC gc = new GC(context.table);
		int twoLines = 2 * gc.getFontMetrics().getHeight() + 2;
		gc.dispose();
		// Row height is the larger of the inherited minimum and two font lines plus 2, then 4 more
		// and the extra spacing; font height 15, minimum 24 and spacing 0 give max(24, 32) + 4 =
		// 36.
		rowHeight = Math.max(minimumRowHeight, twoLines) + 4 + extraRowSpacing;
	}

	@Override
	protected boolean renderCell(GC gc, TransTableContext ctx, int yDelta, TransTableItem item, int col, int xDelta) {
		Object element = item.getData();
		Rectangle cell = item.bounds[col];
		int x = cell.x + 2;
		Image image = visualization.getImage(element);
		if (image != null)
			gc.drawImage(image, x, cell.y + Math.max(0, (cell.height - image.getBounds().height) / 2));
		// Text starts after the image slot even when the element has no image, so titles stay
		// aligned.
		x += visualization.imageSize + 6;
		int right = cell.x + cell.width - 2;
		Image rightImage = visualization.getRightAlignedImage(element);
		if (rightImage != null) {
			right -= rightImage.getBounds().width;
			gc.drawImage(rightImage, right, cell.y + Math.max(0, (cell.height - rightImage.getBounds().height) / 2));
			// Keeps a 4 pixel gap between the text and the right image.
			right -= 4;
		}
		Font font = gc.getFont();
		Font titleFont = visualization.getTitleFont(element);
		if (titleFont != null)
			gc.setFont(titleFont);
		// The title starts half the extra spacing below the top, so the spacing splits above and
		// below the text.
		int y = cell.y + 2 + extraRowSpacing / 2;
		boolean fit = renderCropped(gc, visualization.getTitle(element), x, y, right - x);
		y += gc.getFontMetrics().getHeight();
		gc.setFont(font);
		String subtitle = visualization.getSubtitle(element);
		if (subtitle != null) {
			gc.setForeground(ctx.table.getDisplay().getSystemColor(SWT.COLOR_DARK_GRAY));
			fit &= renderCropped(gc, subtitle, x, y, right - x);
		}
		// Combines the renderCropped results for title and subtitle, so one false result makes the
		// return false.
		return fit;
	}
}
