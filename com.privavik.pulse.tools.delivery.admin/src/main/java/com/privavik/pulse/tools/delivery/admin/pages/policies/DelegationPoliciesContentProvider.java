/*
 * Supplies a viewer with the active delegation policies held by the global AdminConsoleRoot. It
 * ignores the viewer's input, so any input, including null, yields the same list, and a null set
 * from the root becomes an empty array.
 */
package com.privavik.pulse.tools.delivery.admin.pages.policies;

import com.privavik.pulse.client.metavc.model.AdminConsoleRoot;

import java.util.SortedSet;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;

public class DelegationPoliciesContentProvider implements
		IStructuredContentProvider {

	public void dispose() {
	}

	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
	}

	public Object[] getElements(Object inputElement) {
		SortedSet<?> policies = AdminConsoleRoot.getRoot().getDelegationPolicies(
				AdminConsoleRoot.VersionedModelObjectFilter.ACTIVE);
		if (policies == null)
			return new Object[0];
		// The array follows the sorted set's own order.
		return policies.toArray();
	}

}
