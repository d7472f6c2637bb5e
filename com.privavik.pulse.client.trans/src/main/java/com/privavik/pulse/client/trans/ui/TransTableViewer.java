/*
 * A JFace table viewer over a TransTable that, when multi-click aware, sends selections to
 * listeners as ModifiedSelectionChangedEvent, including a left click on a row that is already
 * selected. It tracks its selection listeners so callers can get a copy of them. Rows are created
 * as TransTableItem objects, and the table is laid out again after new input or a refresh.
 */
package com.privavik.pulse.client.trans.ui;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.ViewerRow;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TableItem;

/**
 * Table viewer on a TransTable. A multi-click aware viewer sends ModifiedSelectionChangedEvents,
 * also when a selected row is clicked again.
 */
public class TransTableViewer<T> extends TableViewer {
	protected final String transName;
	protected final ITransBrandingProvider branding;
	private boolean multiClickAware;
	/**
	 * Kept in step with the superclass registrations by the add and remove overrides;
	 * getSelectionChangedListeners hands out a copy, so callers cannot change it.
	 */
	private final List<ISelectionChangedListener> selectionChangedListeners = new ArrayList<ISelectionChangedListener>();

	public TransTableViewer(String transName, ITransBrandingProvider branding, ITransTableRenderer<?> renderer,
			Composite parent) {
		this(transName, branding, renderer, parent, SWT.SINGLE);
	}

	public TransTableViewer(String transName, ITransBrandingProvider branding, ITransTableRenderer<?> renderer,
			Composite parent, int style) {
		// Full selection and vertical scrolling are always added to the given style; the shorter
		// constructor passes SWT.SINGLE.
		super(new TransTable(parent, style | SWT.FULL_SELECTION | SWT.V_SCROLL, renderer));
		this.transName = transName;
		this.branding = branding;
		getTable().addListener(SWT.MouseDown, e -> {
			TableItem item = getTable().getItem(new org.eclipse.swt.graphics.Point(e.x, e.y));
			// Only a button-1 press on an item already selected fires here, so clicking the
			// selected row again still reaches listeners; the last flag is true here and false
			// from handleSelect.
			if (multiClickAware && e.button == 1 && item != null && getTable().isSelected(getTable().indexOf(item)))
				fireSelectionChanged(new ModifiedSelectionChangedEvent(this, getSelection(),
						(e.stateMask & SWT.MOD1) != 0, true));
		});
	}

	@Override
	public TransTable getTable() {
		return (TransTable) super.getTable();
	}

	public void setEnablementProvider(IEnablementProvider provider) {
		getTable().enablementProvider = provider;
		getTable().redraw();
	}

	public void setStrikethroughProvider(IStrikethroughProvider provider) {
		getTable().strikethroughProvider = provider;
		getTable().redraw();
	}

	@Override
	public void addSelectionChangedListener(ISelectionChangedListener listener) {
		super.addSelectionChangedListener(listener);
		selectionChangedListeners.add(listener);
	}

	@Override
	public void removeSelectionChangedListener(ISelectionChangedListener listener) {
		super.removeSelectionChangedListener(listener);
		selectionChangedListeners.remove(listener);
	}

	public List<ISelectionChangedListener> getSelectionChangedListeners() {
		return new ArrayList<ISelectionChangedListener>(selectionChangedListeners);
	}

	public void setMultiClickAware(boolean multiClickAware) {
		this.multiClickAware = multiClickAware;
	}

	@Override
	protected void handleSelect(SelectionEvent event) {
		// Check-box toggles and viewers that are not multi-click aware take the normal path;
		// otherwise each selection is sent with whether MOD1 was held.
		if (!multiClickAware || event.detail == SWT.CHECK) {
			super.handleSelect(event);
			return;
		}
		fireSelectionChanged(new ModifiedSelectionChangedEvent(this, getSelection(),
				(event.stateMask & SWT.MOD1) != 0, false));
	}

	@Override
	protected ViewerRow internalCreateNewRowPart(int style, int rowIndex) {
		TransTable table = getTable();
		// A negative row index appends, e.g. -1 on a table with 5 items creates the item at index
		// 5.
		return getViewerRowFromItem(new TransTableItem(table, style, rowIndex >= 0 ? rowIndex : table.getItemCount()));
	}

	@Override
	protected void inputChanged(Object input, Object oldInput) {
		super.inputChanged(input, oldInput);
		// The relayout follows the superclass call so it sees the rows built for the new input.
		getTable().relayout();
	}

	@Override
	protected void internalRefresh(Object element, boolean updateLabels) {
		super.internalRefresh(element, updateLabels);
		getTable().relayout();
	}
}
