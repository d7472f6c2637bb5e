package com.privavik.pulse.client.trans.ui;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;

/**
 * Selection event of a multi-click aware viewer: whether the control key was held, and whether
 * the row clicked was selected already.
 */
public class ModifiedSelectionChangedEvent extends SelectionChangedEvent {
	private static final long serialVersionUID = 1L;
	private final boolean control;
	private final boolean selectedAgain;

	public ModifiedSelectionChangedEvent(ISelectionProvider source, ISelection selection, boolean control,
			boolean selectedAgain) {
		super(source, selection);
		this.control = control;
		this.selectedAgain = selectedAgain;
	}

	public boolean isControl() {
		return control;
	}

	public boolean isSelectedAgain() {
		return selectedAgain;
	}
}
