/*
 * Feeds a structured viewer the active environmental policies. They are read from the admin
 * console root each time elements are requested, whatever the viewer input is.
 */
package com.privavik.pulse.tools.delivery.admin.pages.policies;

import com.privavik.pulse.client.metavc.model.AdminConsoleRoot;
import com.privavik.pulse.common.delivery.model.policy.EnvironmentalPolicy;

import java.util.SortedSet;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;

public class EnvironmentalPoliciesContentProvider implements IStructuredContentProvider {

	public EnvironmentalPoliciesContentProvider() {
	}

	public void dispose() {
	}

	public Object[] getElements(Object inputElement) {
		SortedSet<EnvironmentalPolicy> policies = AdminConsoleRoot.getRoot().getEnvironmentalPolicies(AdminConsoleRoot.VersionedModelObjectFilter.ACTIVE);
		// A null set from the root becomes an empty array, so the viewer shows no rows; otherwise
		// the array follows the sorted set's order.
		if (policies == null) {
			return new Object[0];
		} else {
			return policies.toArray();
		}
	}

	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
	}

}
