/*
 * Adds a check box to each row of the trans table viewer and reports user toggles to the
 * registered ICheckStateListeners. A Selection listener on the table catches check-box clicks and
 * undoes them on rows the table reports as not enabled. On other rows it calls the itemChecked
 * hook and then notifies the listeners. The query and update methods work on the table items
 * directly, matching elements by equals, and their changes notify no listener.
 */
package com.privavik.pulse.client.trans.ui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.ListenerList;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.ICheckable;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TableItem;

/**
 * Table viewer with a check box on every row. Rows the enablement provider rejects keep their state.
 */
public class TransCheckboxTableViewer extends TransTableViewer<Object> implements ICheckable {
	private final ListenerList<ICheckStateListener> checkStateListeners = new ListenerList<>();

	public TransCheckboxTableViewer(String transName, ITransBrandingProvider branding, ITransTableRenderer<?> renderer,
			Composite parent) {
		this(transName, branding, renderer, parent, SWT.SINGLE);
	}

	public TransCheckboxTableViewer(String transName, ITransBrandingProvider branding, ITransTableRenderer<?> renderer,
			Composite parent, int style) {
		// CHECK is always added to the style, whatever the caller passes, so every row has a box.
		super(transName, branding, renderer, parent, style | SWT.CHECK);
		getTable().addListener(SWT.Selection, e -> {
			// Selection also fires for ordinary row selection; only a detail of CHECK marks a
			// toggled box.
			if (e.detail != SWT.CHECK)
				return;
			TableItem item = (TableItem) e.item;
			if (!getTable().isEnabled(item.getData())) {
				// SWT has already flipped the box, so flipping it again restores the previous
				// state, and no listener hears of it.
				item.setChecked(!item.getChecked());
				return;
			}
			itemChecked(item);
			fireCheckStateChanged(item.getData(), item.getChecked());
		});
	}

	/** Called after the user checked or unchecked a row. */
	protected void itemChecked(TableItem item) {
	}

	public void addCheckStateListener(ICheckStateListener listener) {
		checkStateListeners.add(listener);
	}

	public void removeCheckStateListener(ICheckStateListener listener) {
		checkStateListeners.remove(listener);
	}

	protected void fireCheckStateChanged(Object element, boolean state) {
		CheckStateChangedEvent event = new CheckStateChangedEvent(this, element, state);
		for (ICheckStateListener l : checkStateListeners)
			l.checkStateChanged(event);
	}

	public boolean getChecked(Object element) {
		TableItem item = itemFor(element);
		// An element with no row reads as unchecked.
		return item != null && item.getChecked();
	}

	public boolean setChecked(Object element, boolean state) {
		TableItem item = itemFor(element);
		if (item == null)
			return false;
		item.setChecked(state);
		return true;
	}

	public Object[] getCheckedElements() {
		List<Object> checked = new ArrayList<Object>();
		for (TableItem item : getTable().getItems())
			if (item.getChecked())
				checked.add(item.getData());
		return checked.toArray();
	}

	public void setCheckedElements(Object[] elements) {
		// Membership uses equals and hashCode; elements not in the table are ignored, and every
		// other row is unchecked.
		Set<Object> set = new HashSet<Object>(Arrays.asList(elements));
		for (TableItem item : getTable().getItems())
			item.setChecked(set.contains(item.getData()));
	}

	public void setAllChecked(boolean state) {
		for (TableItem item : getTable().getItems())
			item.setChecked(state);
	}

	public void checkAllElements() {
		setAllChecked(true);
	}

	public void uncheckAllElements() {
		setAllChecked(false);
	}

	private TableItem itemFor(Object element) {
		// Linear scan: the first row whose data equals the element wins, and null matches a row
		// whose data is null.
		for (TableItem item : getTable().getItems())
			if (element == null ? item.getData() == null : element.equals(item.getData()))
				return item;
		return null;
	}
}
