/*
 * For users without full rights, swaps the double-click and open listeners for no-op ones, so
 * those viewer events do nothing. Full-rights users keep the listeners they were given.
 */
package com.privavik.pulse.tools.delivery.admin.accesscontrol;

import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.IOpenListener;
import org.eclipse.swt.widgets.Control;

public class MarketplaceAccessControl extends DeliveryGroupBasedAccessControl {

	public IDoubleClickListener wrapDoubleClickListener(Control control,
			IDoubleClickListener listener) {
		if(hasFullRights())
			return listener;
		return new IgnoreDoubleClickListener();
	}

	public IOpenListener wrapOpenListener(Control control, IOpenListener listener) {
		if(hasFullRights())
			return listener;
		return new IgnoreOpenListener();
	}


}
