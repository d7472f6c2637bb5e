/*
 * Viewer filter that keeps only License elements whose isExpired() is false. Anything that is not
 * a License, including null, is hidden.
 */
package com.privavik.pulse.tools.delivery.admin.pages.system;

import com.privavik.pulse.common.delivery.model.license.License;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;

public class ExpiredLicenseFilter extends ViewerFilter {

	@Override
	public boolean select(Viewer viewer, Object parentElement, Object element) {
		if (element instanceof License) {
			License license = (License) element;
			return !license.isExpired();
		} else {
			return false;
		}
	}

}
