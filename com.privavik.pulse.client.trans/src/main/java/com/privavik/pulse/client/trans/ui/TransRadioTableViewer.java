/*
 * Makes a check-box table viewer act like radio buttons. A user check, setChecked with true and
 * setCheckedElements all leave at most one row checked. setAllChecked can only clear rows.
 */
package com.privavik.pulse.client.trans.ui;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TableItem;

/**
 * Check box table viewer in which at most one row is checked.
 */
public class TransRadioTableViewer extends TransCheckboxTableViewer {

	public TransRadioTableViewer(String transName, ITransBrandingProvider branding, ITransTableRenderer<?> renderer,
			Composite parent, int style) {
		super(transName, branding, renderer, parent, style);
	}

	@Override
	protected void itemChecked(TableItem item) {
		// Unchecking a row needs no work, so only a new check clears the other rows.
		if (item.getChecked())
			uncheckAllBut(item);
	}

	@Override
	public boolean setChecked(Object element, boolean state) {
		// Other rows are cleared only when the element was found, so a missing element leaves the
		// current check in place.
		boolean found = super.setChecked(element, state);
		if (found && state)
			for (TableItem item : getTable().getItems())
				if (item.getChecked() && !element.equals(item.getData()))
					item.setChecked(false);
		return found;
	}

	@Override
	public void setCheckedElements(Object[] elements) {
		// When several elements are given, only the first is kept.
		super.setCheckedElements(elements.length > 1 ? new Object[] { elements[0] } : elements);
	}

	@Override
	public void setAllChecked(boolean state) {
		// Checking every row would break the one-row rule, so a true state is ignored.
		if (!state)
			super.setAllChecked(false);
	}

	private void uncheckAllBut(TableItem checked) {
		for (TableItem item : getTable().getItems())
			if (item != checked)
				item.setChecked(false);
	}
}
