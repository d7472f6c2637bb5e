/*
 * Couples a ViewerColumn to a new TransTableColumn on the viewer's table and keeps a typed
 * reference, so getColumn returns a TransTableColumn without a cast.
 */
package com.privavik.pulse.client.trans.ui;

import org.eclipse.jface.viewers.ViewerColumn;

/**
 * Viewer column of a TransTableViewer; its column takes layout data.
 */
public class TransTableViewerColumn extends ViewerColumn {
	private final TransTableColumn column;

	public TransTableViewerColumn(TransTableViewer<?> viewer, int style) {
		this(viewer, new TransTableColumn(viewer.getTable(), style));
	}

	private TransTableViewerColumn(TransTableViewer<?> viewer, TransTableColumn column) {
		super(viewer, column);
		this.column = column;
	}

	public TransTableColumn getColumn() {
		return column;
	}
}
