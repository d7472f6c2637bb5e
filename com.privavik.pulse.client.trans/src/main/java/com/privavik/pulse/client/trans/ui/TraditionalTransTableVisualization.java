/*
 * Builds a table viewer with one column per constant of an enum type. Each column reads its text,
 * image and foreground through per-column hooks that subclasses override. setupViewer walks the
 * enum constants and attaches a label provider bound to each constant. It then applies each
 * column's alignment, header and layout data, and installs a sorter that defers to compare. The
 * row height from getRowHeight is handed to the row renderer returned by getRenderer.
 */
package com.privavik.pulse.client.trans.ui;

import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnLayoutData;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;

/**
 * Table of elements E with one column per constant of the enum C, in declaration order.
 * Rows are sorted by compare.
 */
public abstract class TraditionalTransTableVisualization<E, C extends Enum<C>> extends TransTableVisualization<E> {
	/**
	 * Enum class whose constants become the columns; their declaration order is the column order.
	 */
	private final Class<C> columns;

	public TraditionalTransTableVisualization(String transName, ITransBrandingProvider branding, Class<C> columns) {
		super(transName, branding);
		this.columns = columns;
	}

	/** Header of the column; null leaves it empty. */
	protected String getColumnHeader(C column) {
		return null;
	}

	protected String getText(E element, C column) {
		// A null element gives empty text; any other element shows its toString.
		return element == null ? "" : element.toString();
	}

	protected Image getImage(E element, C column) {
		return null;
	}

	/**
	 * The text color of a cell; null for the table's own.
	 */
	protected Color getForeground(E element, C column) {
		return null;
	}

	protected int compare(E element1, E element2) {
		// Returning 0 for every pair leaves all rows equal to the sorter, so the default imposes
		// no order.
		return 0;
	}

	protected ColumnLayoutData getColumnLayoutData(C column, TransTableViewer<?> viewer) {
		// Every column gets the same weight by default, so the columns share the width equally.
		return new ColumnWeightData(100);
	}

	protected int getColumnAlignment(C column) {
		return SWT.LEFT;
	}

	protected int getRowHeight() {
		return 20;
	}

	@Override
	protected ITransTableRenderer<?> getRenderer() {
		return new TransTableRowRenderer(getRowHeight());
	}

	/**
	 * Each call makes a new provider that captures the column constant, so one element renders
	 * differently in each column.
	 */
	protected CellLabelProvider getLabelProvider(final C column) {
		return new ColumnLabelProvider() {
			@SuppressWarnings("unchecked")
			@Override
			public String getText(Object element) {
				return TraditionalTransTableVisualization.this.getText((E) element, column);
			}

			@SuppressWarnings("unchecked")
			@Override
			public Image getImage(Object element) {
				return TraditionalTransTableVisualization.this.getImage((E) element, column);
			}

			@SuppressWarnings("unchecked")
			@Override
			public Color getForeground(Object element) {
				return TraditionalTransTableVisualization.this.getForeground((E) element, column);
			}
		};
	}

	@Override
	protected void setupViewer(Composite parent) {
		for (C column : columns.getEnumConstants()) {
			TransTableViewerColumn viewerColumn = new TransTableViewerColumn(viewer, SWT.NONE);
			viewerColumn.setLabelProvider(getLabelProvider(column));
			viewerColumn.getColumn().setAlignment(getColumnAlignment(column));
			String header = getColumnHeader(column);
			// A null header leaves the column's text as SWT created it.
			if (header != null)
				viewerColumn.getColumn().setText(header);
			ColumnLayoutData layoutData = getColumnLayoutData(column, viewer);
			// Returning null from getColumnLayoutData leaves the column without layout data.
			if (layoutData != null)
				viewerColumn.getColumn().setLayoutData(layoutData);
		}
		if (parent instanceof ITransBackgroundContributor)
			viewer.getTable().setBackgroundContributor((ITransBackgroundContributor) parent);
		// Sorting goes through TraditionalViewerSorter, so overriding compare is all a subclass
		// needs to order its rows.
		viewer.setSorter(new TraditionalViewerSorter());
	}

	/**
	 * Sorts the rows with the compare method of the visualization.
	 */
	public class TraditionalViewerSorter extends ViewerSorter {
		private final TraditionalTransTableVisualization<E, C> visualization;

		public TraditionalViewerSorter() {
			this(TraditionalTransTableVisualization.this);
		}

		/**
		 * Lets a sorter use another visualization's compare instead of that of the enclosing one.
		 */
		public TraditionalViewerSorter(TraditionalTransTableVisualization<E, C> visualization) {
			this.visualization = visualization;
		}

		@SuppressWarnings("unchecked")
		@Override
		public int compare(Viewer viewer, Object e1, Object e2) {
			return visualization.compare((E) e1, (E) e2);
		}
	}
}
