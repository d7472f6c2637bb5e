/*
 * Orders viewer elements by license title with case-sensitive String order; every element must be
 * a License, or the cast throws ClassCastException.
 */
package com.privavik.pulse.tools.delivery.admin.pages.system;

import com.privavik.pulse.common.delivery.model.license.License;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;

public class LicensesComparator extends ViewerComparator {
	@Override
	public int compare(Viewer viewer, Object e1, Object e2) {
		License l1 = (License) e1;
		License l2 = (License) e2;
		return l1.getTitle().compareTo(l2.getTitle());
	}
}
