/*
 * Content provider with no behaviour: its lifecycle callbacks do nothing.
 */
package com.privavik.pulse.tools.delivery.admin.pages.outgoing;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;

public class DetailsViewContentProvider implements
        IStructuredContentProvider {

    public DetailsViewContentProvider() {
    }

    public void dispose() {
    }

    public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {        
    }

    /**
     * Returns null for every input, so no array of elements is produced.
     */
    public Object[] getElements(Object inputElement) {      
        return null;        
    }
}
