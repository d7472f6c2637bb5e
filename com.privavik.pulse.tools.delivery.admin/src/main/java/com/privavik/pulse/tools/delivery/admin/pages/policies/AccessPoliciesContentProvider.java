/*
 * Supplies a JFace structured viewer with the active access policies, read from the
 * AdminConsoleRoot singleton on every getElements call; the input element is ignored, and a null
 * set becomes an empty array so the viewer shows nothing.
 */
package com.privavik.pulse.tools.delivery.admin.pages.policies;

import com.privavik.pulse.client.metavc.model.AdminConsoleRoot;

import java.util.SortedSet;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;

public class AccessPoliciesContentProvider implements
        IStructuredContentProvider {

    public AccessPoliciesContentProvider() {
    }

    public void dispose() {
    }

    public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
    }

    public Object[] getElements(Object inputElement) {
        SortedSet policies = AdminConsoleRoot.getRoot().getAccessPolicies( AdminConsoleRoot.VersionedModelObjectFilter.ACTIVE );
        if( policies == null ) return new Object[0];
        return policies.toArray();
    }
}
