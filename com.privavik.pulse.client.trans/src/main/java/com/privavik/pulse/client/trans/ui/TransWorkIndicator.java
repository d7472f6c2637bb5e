/*
 * Draws a fixed-size busy spinner: a light ring always, and while working a 90-degree arc in the
 * selection colour that turns on a display timer. setWorking starts the timer chain, and step
 * reschedules itself until working is cleared or the widget is disposed.
 */
package com.privavik.pulse.client.trans.ui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;

/**
 * Spinner of width x height: a ring of lineWidth thick with a turning arc while working.
 */
public class TransWorkIndicator extends TransCanvas {
	private static final int FRAME_MILLIS = 80;
	private final int width;
	private final int height;
	private final int lineWidth;
	private boolean working;
	private int angle;
	private final Runnable stepper = this::step;

	public TransWorkIndicator(ITransBrandingProvider branding, Composite parent, int width, int height, int lineWidth) {
		super("workindicator", branding, parent, SWT.DOUBLE_BUFFERED);
		this.width = width;
		this.height = height;
		this.lineWidth = lineWidth;
		addPaintListener(e -> paint(e.gc));
	}

	public void setWorking(boolean working) {
		// Returning on an unchanged state means repeated setWorking(true) never starts a second
		// timer chain.
		if (this.working == working || isDisposed())
			return;
		this.working = working;
		if (working)
			getDisplay().timerExec(FRAME_MILLIS, stepper);
		redraw();
	}

	private void step() {
		if (!working || isDisposed())
			return;
		// At 30 degrees every 80 ms, 12 steps make one turn in 960 ms.
		angle = (angle + 30) % 360;
		redraw();
		getDisplay().timerExec(FRAME_MILLIS, stepper);
	}

	private void paint(GC gc) {
		gc.setAntialias(SWT.ON);
		gc.setLineWidth(lineWidth);
		// Insetting by half the line width keeps the stroke inside the size: width 24 with
		// lineWidth 4 gives x 2 and w 20.
		int x = lineWidth / 2, y = lineWidth / 2, w = width - lineWidth, h = height - lineWidth;
		gc.setForeground(getDisplay().getSystemColor(SWT.COLOR_WIDGET_LIGHT_SHADOW));
		gc.drawOval(x, y, w, h);
		if (working) {
			gc.setForeground(getDisplay().getSystemColor(SWT.COLOR_LIST_SELECTION));
			// SWT angles run counter-clockwise, so the negative start makes the arc advance
			// clockwise.
			gc.drawArc(x, y, w, h, -angle, 90);
		}
	}

	@Override
	public Point computeSize(int wHint, int hHint, boolean changed) {
		return new Point(wHint == SWT.DEFAULT ? width : wHint, hHint == SWT.DEFAULT ? height : hHint);
	}
}
