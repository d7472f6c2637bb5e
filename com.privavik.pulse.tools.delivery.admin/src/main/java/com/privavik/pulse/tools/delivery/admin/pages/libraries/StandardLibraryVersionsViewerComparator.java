/*
 * Sorts pack versions newest first: comparing the second version against the first reverses the
 * natural ordering of the getVersion values.
 */
package com.privavik.pulse.tools.delivery.admin.pages.libraries;

import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersion;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;

public class StandardLibraryVersionsViewerComparator extends ViewerComparator {

	@Override
	public int compare(Viewer viewer, Object object1, Object object2) {
		SoftwarePackVersion version1 = (SoftwarePackVersion)object1;
		SoftwarePackVersion version2 = (SoftwarePackVersion)object2;
		
		return version2.getVersion().compareTo(version1.getVersion());
	}

}
