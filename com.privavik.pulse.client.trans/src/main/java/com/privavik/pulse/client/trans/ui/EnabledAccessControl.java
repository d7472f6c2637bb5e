/*
 * Implements ITransAccessControl with no restriction: every visibility, enablement, display and
 * edit check returns true, and every wrap method hands back the text or listener it was given
 * unchanged.
 */
package com.privavik.pulse.client.trans.ui;

import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.IOpenListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Widget;

/**
 * Access control that shows and enables everything.
 */
public class EnabledAccessControl implements ITransAccessControl {
	public boolean isVisible(Control widget) {
		return true;
	}

	public boolean isEnabled(Control widget) {
		return true;
	}

	public boolean isVisible(ITransAction action) {
		return true;
	}

	public boolean isEnabled(ITransAction action) {
		return true;
	}

	public boolean canDisplay(Object value) {
		return true;
	}

	public boolean canEdit(Object value) {
		return true;
	}

	public String wrapToolTipText(Widget widget, String text) {
		return text;
	}

	public String wrapText(Widget widget, String text) {
		return text;
	}

	/**
	 * Returning the listener itself means the viewer calls it directly, with no check added before
	 * each selection change.
	 */
	public ISelectionChangedListener wrapSelectionListener(Control control, ISelectionChangedListener listener) {
		return listener;
	}

	public IDoubleClickListener wrapDoubleClickListener(Control control, IDoubleClickListener listener) {
		return listener;
	}

	public IOpenListener wrapOpenListener(Control control, IOpenListener listener) {
		return listener;
	}
}
