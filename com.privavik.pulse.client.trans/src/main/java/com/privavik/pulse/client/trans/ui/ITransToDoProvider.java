package com.privavik.pulse.client.trans.ui;

import org.eclipse.swt.widgets.Shell;

public interface ITransToDoProvider {
	/** A new, hidden to-do item. */
	public ITransToDoItem newToDoItem();

	/** Selects the item's row, when shown. */
	public void select(ITransToDoItem item);

	public Shell getShell();
}
