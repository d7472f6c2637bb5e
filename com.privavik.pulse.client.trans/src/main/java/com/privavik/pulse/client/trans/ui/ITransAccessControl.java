/*
 * Decides what the trans widgets show and allow: visibility and enablement of controls and group
 * actions, whether a value may be displayed or edited, and wrappers that may replace tooltip text,
 * text and viewer listeners before a control uses them.
 */
package com.privavik.pulse.client.trans.ui;

import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.IOpenListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Widget;

public interface ITransAccessControl {
	public boolean isVisible(Control widget);

	public boolean isEnabled(Control widget);

	public boolean isVisible(ITransAction action);

	public boolean isEnabled(ITransAction action);

	public boolean canDisplay(Object value);

	public boolean canEdit(Object value);

	public String wrapToolTipText(Widget widget, String text);

	public String wrapText(Widget widget, String text);

	public ISelectionChangedListener wrapSelectionListener(Control control, ISelectionChangedListener listener);

	public IDoubleClickListener wrapDoubleClickListener(Control control, IDoubleClickListener listener);

	public IOpenListener wrapOpenListener(Control control, IOpenListener listener);
}
