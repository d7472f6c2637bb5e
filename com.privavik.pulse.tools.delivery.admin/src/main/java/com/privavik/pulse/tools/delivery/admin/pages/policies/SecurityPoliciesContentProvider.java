/*
 * Gives a policies table the active security policies from the console root, in the root set's
 * sorted order.
 */
package com.privavik.pulse.tools.delivery.admin.pages.policies;

import com.privavik.pulse.client.metavc.model.AdminConsoleRoot;

import java.util.SortedSet;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;

public class SecurityPoliciesContentProvider implements IStructuredContentProvider {

	public SecurityPoliciesContentProvider() {
	}

	@Override
	public void dispose() {
	}

	@Override
	public void inputChanged(final Viewer viewer, final Object oldInput, final Object newInput) {
	}

	@Override
	public Object[] getElements(Object inputElement) {
		// The viewer input is ignored; rows always come from the root's active security policies.
		SortedSet<?> set = AdminConsoleRoot.getRoot().getSecurityPolicies(AdminConsoleRoot.VersionedModelObjectFilter.ACTIVE);
		// A null set gives an empty table.
		if (set == null) {
			return new Object[0];
		}
		return set.toArray();
	}

}
