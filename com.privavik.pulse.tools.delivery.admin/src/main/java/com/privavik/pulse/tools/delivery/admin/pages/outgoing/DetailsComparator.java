/*
 * Sorts detail rows by their displayed title text, resolving each row's title key through the
 * dashboard configuration.
 */
package com.privavik.pulse.tools.delivery.admin.pages.outgoing;

import com.privavik.pulse.common.delivery.model.CompareUtil;
import com.privavik.pulse.installer.annotation.TextKey;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;
import com.privavik.pulse.tools.delivery.admin.pages.outgoing.diff.VersionedModelObjectChanges;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;

public class DetailsComparator extends ViewerComparator {
    
    private final IAdminDashboard dashboard;
    
    public DetailsComparator(IAdminDashboard dashboard) {
        this.dashboard = dashboard;
    }

    @Override
    public int compare(Viewer viewer, Object e1, Object e2) {
        // Both elements must be VersionedModelObjectChanges; any other type fails the cast with a
        // ClassCastException.
        VersionedModelObjectChanges c1 = (VersionedModelObjectChanges) e1;
        VersionedModelObjectChanges c2 = (VersionedModelObjectChanges) e2;
        // Compares the resolved strings, not the keys, so the order follows the configured
        // wording. For example, titles "Added" and "Removed" sort in that order.
        return CompareUtil.nullSafeCompare(
                getText(c1.getTitle()),
                getText(c2.getTitle()));
    }
    
    private String getText(TextKey key) {        
        return dashboard.getConfiguration().get(key);
    }
}
