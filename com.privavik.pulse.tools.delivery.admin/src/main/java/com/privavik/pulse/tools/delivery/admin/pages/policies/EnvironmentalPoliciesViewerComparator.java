/*
 * Orders environmental policies in a viewer by title, ignoring case first; both elements must be
 * EnvironmentalPolicy or the casts throw.
 */
package com.privavik.pulse.tools.delivery.admin.pages.policies;

import com.privavik.pulse.common.delivery.model.policy.EnvironmentalPolicy;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;

public class EnvironmentalPoliciesViewerComparator extends ViewerComparator {

	@Override
	public int compare(Viewer viewer, Object o1, Object o2) {
		int titleCompare = ((EnvironmentalPolicy)o1).getTitle().compareToIgnoreCase(((EnvironmentalPolicy)o2).getTitle());
		if (titleCompare == 0) {
			// Titles that differ only in case are split by case-sensitive order, so "ABC" sorts
			// before "abc".
			return ((EnvironmentalPolicy)o1).getTitle().compareTo(((EnvironmentalPolicy)o2).getTitle());
		}
		return titleCompare;
	}

}
