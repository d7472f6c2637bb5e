/*
 * Orders delegation policies in a JFace viewer by title. Every element must be a DelegationPolicy,
 * because both arguments are cast without a check.
 */
package com.privavik.pulse.tools.delivery.admin.pages.policies;

import com.privavik.pulse.common.delivery.model.policy.DelegationPolicy;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;

/**
 * Comparator for delegation policies.
 */
public class DelegationPoliciesViewerComparator extends ViewerComparator {

	@Override
	public int compare(Viewer viewer, Object e1, Object e2) {
		DelegationPolicy dp1 = (DelegationPolicy)e1;
		DelegationPolicy dp2 = (DelegationPolicy)e2;

		// sort by title ignoring case, ties broken case-sensitively
		int titleCompare = dp1.getTitle().compareToIgnoreCase(dp2.getTitle());
		if (titleCompare == 0) {
			// Example: "Beta" and "beta" tie ignoring case. compareTo then returns a negative
			// value because 'B' (66) is less than 'b' (98), so "Beta" sorts first.
			return dp1.getTitle().compareTo(dp2.getTitle());
		} else {
			return titleCompare;
		}
	}
}
