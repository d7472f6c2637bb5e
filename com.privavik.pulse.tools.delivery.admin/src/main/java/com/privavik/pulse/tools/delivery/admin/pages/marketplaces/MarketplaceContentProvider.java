/*
 * Supplies a JFace structured viewer with the active marketplaces held by the console root.
 */
package com.privavik.pulse.tools.delivery.admin.pages.marketplaces;

import com.privavik.pulse.client.metavc.model.AdminConsoleRoot;
import com.privavik.pulse.common.delivery.model.marketplace.Marketplace;

import java.util.SortedSet;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;

/**
 * Provides the active marketplaces
 * 
 * 
 */
public class MarketplaceContentProvider implements IStructuredContentProvider {

    /**
     * Nothing is cached or allocated, so dispose and inputChanged have no work to do.
     */
    public void dispose() {
    }

    /*
     * (non-Javadoc)
     * @see
     * org.eclipse.jface.viewers.IViewerContentProvider#inputChanged(org.eclipse
     * .jface.viewers.Viewer, java.lang.Object, java.lang.Object)
     */
    public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
    }

    /*
     * (non-Javadoc)
     * @see
     * org.eclipse.jface.viewers.IStructuredContentProvider#getElements(java
     * .lang.Object)
     */
    @Override
    public Object[] getElements(Object inputElement) {
        // The input argument is ignored and each call reads the current active set, so a plain
        // refresh picks up changes. A null set gives an empty array; otherwise elements come out
        // in the set's sorted order.
        SortedSet<Marketplace> marketplaces = AdminConsoleRoot.getRoot()
                .getMarketplaces(AdminConsoleRoot.VersionedModelObjectFilter.ACTIVE);
        if (marketplaces == null) {
            return new Object[0];
        }

        return marketplaces.toArray();
    }
}
