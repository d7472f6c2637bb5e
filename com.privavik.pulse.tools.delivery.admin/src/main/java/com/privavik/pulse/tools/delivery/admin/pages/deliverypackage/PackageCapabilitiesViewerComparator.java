/*
 * Orders capability rows by title with String.compareTo, which is case-sensitive, so uppercase
 * letters sort before lowercase.
 */
package com.privavik.pulse.tools.delivery.admin.pages.deliverypackage;

import com.privavik.pulse.tools.delivery.admin.model.PackageCapability;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;

public class PackageCapabilitiesViewerComparator extends ViewerComparator {

	@Override
	public int compare(Viewer viewer, Object e1, Object e2) {
		return ((PackageCapability) e1).getTitle().compareTo(
				((PackageCapability) e2).getTitle());
	}

}
