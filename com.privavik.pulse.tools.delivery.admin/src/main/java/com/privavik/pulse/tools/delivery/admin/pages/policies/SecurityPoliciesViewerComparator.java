/*
 * Orders security policies by title, ignoring case. Titles that differ only in case, such as
 * "Admin" and "admin", fall back to a case-sensitive comparison so they still get a fixed order.
 */
package com.privavik.pulse.tools.delivery.admin.pages.policies;

import com.privavik.pulse.common.delivery.model.policy.SecurityPolicy;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;

public class SecurityPoliciesViewerComparator extends ViewerComparator {
	@Override
	public int compare( Viewer viewer, Object e1, Object e2 ) {
		int titleCompare = ( (SecurityPolicy)e1 ).getTitle().compareToIgnoreCase( ( (SecurityPolicy)e2 ).getTitle() );
		if( titleCompare == 0 ) {
			return ( (SecurityPolicy)e1 ).getTitle().compareTo( ( (SecurityPolicy)e2 ).getTitle() );
		}
		return titleCompare;
	}
}
