/*
 * Gates viewer listeners on rights: each wrap method returns the caller's listener unchanged when
 * hasFullRights() holds, and otherwise returns a new Ignore* listener in its place, so the
 * supplied listener is not the one handed back.
 */
package com.privavik.pulse.tools.delivery.admin.accesscontrol;

import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.IOpenListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.swt.widgets.Control;

public class PoliciesAccessControl extends DeliveryGroupBasedAccessControl {

	/**
	 * The control argument is not consulted; the outcome depends only on rights.
	 */
	public ISelectionChangedListener wrapSelectionListener(Control control,
			ISelectionChangedListener listener) {
		if (hasFullRights()) {
			return listener;
		}
		return new IgnoreSelectionChangedListener();
	}
	
	public IDoubleClickListener wrapDoubleClickListener(Control control,
			IDoubleClickListener listener) {
		if (hasFullRights()) {
			return listener;
		}
		return new IgnoreDoubleClickListener();	
	}
	
	public IOpenListener wrapOpenListener(Control control,
			IOpenListener listener) {
		if (hasFullRights()) {
			return listener;
		}
		return new IgnoreOpenListener();
	}
	
}
