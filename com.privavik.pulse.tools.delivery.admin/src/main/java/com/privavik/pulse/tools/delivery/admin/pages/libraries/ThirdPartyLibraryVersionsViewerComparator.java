/*
 * Sorts third-party library versions by version, highest first. Every element is cast, so any
 * other type in the viewer throws ClassCastException.
 */
package com.privavik.pulse.tools.delivery.admin.pages.libraries;

import com.privavik.pulse.common.delivery.model.thirdparty.ThirdPartyLibraryVersion;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;

public class ThirdPartyLibraryVersionsViewerComparator extends ViewerComparator {

	@Override
	public int compare(final Viewer viewer, final Object o1, final Object o2) {
		ThirdPartyLibraryVersion apackage1 = (ThirdPartyLibraryVersion)o1;
		ThirdPartyLibraryVersion apackage2 = (ThirdPartyLibraryVersion)o2;
		// The operands are swapped: with o1 at 1.0 and o2 at 2.0 the result is positive, so 2.0
		// sorts first.
		return apackage2.getVersion().compareTo(apackage1.getVersion());
	}
}
