/*
 * Orders access policies by title, ignoring case. Titles that differ only in case then fall back
 * to a case-sensitive comparison, so "Beta" sorts before "beta" because 'B' (66) is less than 'b'
 * (98).
 */
package com.privavik.pulse.tools.delivery.admin.pages.policies;

import com.privavik.pulse.common.delivery.model.policy.AccessPolicy;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;

public class AccessPoliciesViewerComparator extends ViewerComparator {

	public int compare(Viewer viewer, Object e1, Object e2) {
		int ret = ((AccessPolicy) e1).getTitle()
				.compareToIgnoreCase(((AccessPolicy) e2).getTitle());
		if (ret == 0) {
			ret = ((AccessPolicy) e1).getTitle().compareTo(
					((AccessPolicy) e2).getTitle());
		}

		return ret;
	}

}
