/*
 * Content provider that takes a SortedSet as input and returns only the elements
 * AccessControlUtil.selectVisible keeps for the viewer's control. Any other input yields an empty
 * array. inputChanged caches that control, so getElements depends on the viewer having called
 * inputChanged first.
 */
package com.privavik.pulse.tools.delivery.admin.delegation;

import com.privavik.pulse.tools.delivery.admin.accesscontrol.AccessControlUtil;

import java.util.SortedSet;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.widgets.Control;

public class DelegatedPackagesContentProvider implements
		IStructuredContentProvider {
	/**
	 * One shared empty result, returned whenever the input is not a SortedSet.
	 */
	private final Object[] EMPTY_ARRAY = new Object[0];
	private Control control;

	public void dispose() {

	}

	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		if (viewer == null) {
			// A null viewer clears the cached control, so later filtering receives null.
			control = null;
		} else {
			control = viewer.getControl();
		}
	}

	public Object[] getElements(Object inputElement) {
		if (inputElement instanceof SortedSet<?>) {
			return AccessControlUtil.selectVisible(
					(SortedSet) inputElement, control)
					.toArray();
		}
		return EMPTY_ARRAY;
	}
}
