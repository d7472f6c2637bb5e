/*
 * Supplies the detail rows for one selected change: a single deleted-item row when its object is
 * deleted, otherwise the change's own entries.
 */
package com.privavik.pulse.tools.delivery.admin.pages.outgoing;

import com.privavik.pulse.tools.delivery.admin.pages.outgoing.diff.VersionedModelObjectChanges;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;

public class DetailedChangesContentProvider implements IStructuredContentProvider {
    
    private static final Object[] EMPTY_ARRAY = new Object[0];
    
    public DetailedChangesContentProvider() {
    }

    public void dispose() {
    }

    public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
    }

    public Object[] getElements(Object inputElement) {
        if (inputElement instanceof VersionedChange) {
            VersionedChange change = (VersionedChange) inputElement;
            // A deleted object gets one synthetic row built from image, title and subtitle keys,
            // and its recorded changes are not listed.
            if (change.getModelObject().isDeleted()) {
                return new Object[] { new VersionedModelObjectChanges(
                        OutgoingChangesKeys.DETAILS_ITEM_DELETED_IMAGE,
                        OutgoingChangesKeys.DETAILS_ITEM_DELETED_TITLE,
                        OutgoingChangesKeys.DETAILS_ITEM_DELETED_SUBTITLE) };
            }
            // A change with no change collection gives an empty array, and so does any input that
            // is not a VersionedChange.
            if (change != null && change.getChanges() != null)
                return change.getChanges().toArray();
            return EMPTY_ARRAY;
        }
        return EMPTY_ARRAY;
    }

}
