/*
 * Supplies a viewer with the active delivery groups that access control lets its control see.
 * inputChanged records the viewer's control, and getElements passes it to the visibility check.
 * The viewer input itself is never consulted.
 */
package com.privavik.pulse.tools.delivery.admin.pages.policies;

import com.privavik.pulse.client.metavc.model.AdminConsoleRoot;
import com.privavik.pulse.tools.delivery.admin.accesscontrol.AccessControlUtil;

import java.util.SortedSet;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.widgets.Control;

/**
 * Content provider for the visible active delivery groups.
 */
public class DeliveryGroupContentProvider implements IStructuredContentProvider {
	
	/**
	 * Set in inputChanged and null before the first call or when the viewer is null. It is passed
	 * to selectVisible as the visibility context.
	 */
	private Control control;

	public void dispose() {
	}

	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		if (viewer == null) {
			control = null;
		} else {
			control = viewer.getControl();
		}
		
	}

	public Object[] getElements(Object inputElement) {
		AdminConsoleRoot root = AdminConsoleRoot.getRoot();
		
		// The input element is ignored; groups are always read from AdminConsoleRoot with the
		// ACTIVE filter.
		SortedSet visible = AccessControlUtil.selectVisible(root.getDeliveryGroups(AdminConsoleRoot.VersionedModelObjectFilter.ACTIVE), control);
		// A null result becomes an empty array, so the viewer simply shows no rows.
		if (visible == null)
			return new Object[0];
	
		return visible.toArray();
	}

}
