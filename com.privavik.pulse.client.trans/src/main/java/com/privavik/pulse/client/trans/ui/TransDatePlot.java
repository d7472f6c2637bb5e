/*
 * Draws a time-series chart from an IDataSets source. It paints the axes, writes the largest
 * visible value at the top left and the first and last dates under the time axis, and draws one
 * two-pixel polyline for each visible line. Setting the data or toggling a line triggers a redraw,
 * and all scaling is recomputed at paint time.
 */
package com.privavik.pulse.client.trans.ui;

import java.util.HashSet;
import java.util.Set;
import java.text.DateFormat;
import java.util.Date;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;

/**
 * Line plot over time: one line per data set line, entries placed by their time, the first and
 * last dates and the largest value written on the axes. Lines can be hidden.
 */
public class TransDatePlot extends TransComposite {
	public interface IDataSets {
		public int getNumberOfEntries();

		public int getNumberOfLines();

		public long getWhenOfEntry(int entry);

		public int getValueOfEntry(int entry, int line);

		public org.eclipse.swt.graphics.Color getColorForLine(int line);
	}

	private static final int MARGIN = 4;
	private IDataSets dataSets;
	/**
	 * Indices of the lines that are not drawn; any line not listed here is visible.
	 */
	private final Set<Integer> hiddenLines = new HashSet<Integer>();

	public TransDatePlot(String transName, ITransBrandingProvider branding, Composite parent) {
		super(transName, branding, parent, SWT.DOUBLE_BUFFERED);
	}

	public void setDataSets(IDataSets dataSets) {
		this.dataSets = dataSets;
		redraw();
	}

	public boolean isLineVisible(int line) {
		return !hiddenLines.contains(line);
	}

	public void setLineVisible(int line, boolean visible) {
		if (visible)
			hiddenLines.remove(line);
		else
			hiddenLines.add(line);
		redraw();
	}

	@Override
	protected void doOnPaint(PaintEvent e, Rectangle area) {
		super.doOnPaint(e, area);
		if (dataSets == null || dataSets.getNumberOfEntries() == 0)
			return;
		GC gc = e.gc;
		int entries = dataSets.getNumberOfEntries();
		// Entry 0 and the last entry fix the two ends of the time axis.
		long first = dataSets.getWhenOfEntry(0), last = dataSets.getWhenOfEntry(entries - 1);
		// Starting at 1 keeps the divisor non-zero when every visible value is zero or negative.
		// Hidden lines are left out, so the visible ones fill the height.
		int max = 1;
		for (int line = 0; line < dataSets.getNumberOfLines(); line++)
			if (isLineVisible(line))
				for (int i = 0; i < entries; i++)
					max = Math.max(max, dataSets.getValueOfEntry(i, line));
		int textHeight = gc.getFontMetrics().getHeight();
		String maxText = Integer.toString(max);
		int left = area.x + MARGIN + gc.textExtent(maxText).x + MARGIN;
		int top = area.y + MARGIN, bottom = area.y + area.height - MARGIN - textHeight;
		int right = area.x + area.width - MARGIN;
		// Draws nothing when the area left after margins and labels has no room for a plot.
		if (right <= left || bottom <= top)
			return;
		gc.setForeground(getDisplay().getSystemColor(SWT.COLOR_WIDGET_NORMAL_SHADOW));
		gc.drawLine(left, top, left, bottom);
		gc.drawLine(left, bottom, right, bottom);
		gc.drawText(maxText, area.x + MARGIN, top, true);
		DateFormat format = DateFormat.getDateInstance(DateFormat.SHORT);
		gc.drawText(format.format(new Date(first)), left, bottom, true);
		String lastText = format.format(new Date(last));
		gc.drawText(lastText, right - gc.textExtent(lastText).x, bottom, true);
		gc.setAntialias(SWT.ON);
		gc.setLineWidth(2);
		// At least 1, so a single entry or entries with equal times do not divide by zero; all
		// points then sit at the left edge.
		double span = Math.max(1, last - first);
		for (int line = 0; line < dataSets.getNumberOfLines(); line++) {
			if (!isLineVisible(line))
				continue;
			gc.setForeground(dataSets.getColorForLine(line));
			int[] points = new int[2 * entries];
			for (int i = 0; i < entries; i++) {
				// Example: first 1000, last 3000, an entry at 2000, left 40 and right 240 give x
				// 140.
				points[2 * i] = left + (int) ((dataSets.getWhenOfEntry(i) - first) / span * (right - left));
				// The long cast keeps value times height from overflowing an int; value 50, max
				// 100, top 4 and bottom 200 give y 102.
				points[2 * i + 1] = bottom - (int) ((long) dataSets.getValueOfEntry(i, line) * (bottom - top) / max);
			}
			gc.drawPolyline(points);
		}
	}
}
