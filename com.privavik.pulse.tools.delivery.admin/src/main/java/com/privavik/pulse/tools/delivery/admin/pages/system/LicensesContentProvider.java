/*
 * Supplies a viewer with the licenses of a LicenseGroup input, as an array in the group's sorted
 * order. Any other input, including null, yields an empty array, and dispose and input changes
 * need no work.
 */
package com.privavik.pulse.tools.delivery.admin.pages.system;

import com.privavik.pulse.tools.delivery.admin.pages.system.LicenseGroupsContentProvider.LicenseGroup;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;

public class LicensesContentProvider implements IStructuredContentProvider {

	public void dispose() {
	}

	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
	}

	public Object[] getElements(Object inputElement) {
		if (inputElement instanceof LicenseGroup) {
			LicenseGroup group = (LicenseGroup) inputElement;
			return group.getLicenses().toArray();
		} 
		return new Object[0];
	}
}
