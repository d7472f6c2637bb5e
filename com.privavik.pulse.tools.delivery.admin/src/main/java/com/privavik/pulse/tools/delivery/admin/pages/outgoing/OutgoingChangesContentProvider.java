/*
 * Lists the local changes of the outgoing objects that AccessControlUtil reports as editable.
 * inputChanged records the viewer's control, which getElements needs for that check, so rows
 * appear only after an input has been set on a viewer.
 */
package com.privavik.pulse.tools.delivery.admin.pages.outgoing;

import com.privavik.pulse.client.metavc.model.AdminConsoleRoot;
import com.privavik.pulse.common.delivery.model.VersionedModelObject;
import com.privavik.pulse.tools.delivery.admin.accesscontrol.AccessControlUtil;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.widgets.Control;

public class OutgoingChangesContentProvider implements IStructuredContentProvider {
    
    protected static final Object[] EMPTY_ARRAY = new Object[0];
    
    private Control control;

    public OutgoingChangesContentProvider() {
    }

    public void dispose() {
    }

    public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
        // A null viewer clears the control, and after that getElements returns an empty array.
        if (viewer == null)
            control = null;
        else 
            control = viewer.getControl();
    }

    public Object[] getElements(Object inputElement) {
        if (inputElement instanceof AdminConsoleRoot && control != null) {
            AdminConsoleRoot root = (AdminConsoleRoot) inputElement;
            Set<VersionedChange> changes = new HashSet<VersionedChange>();
            @SuppressWarnings("rawtypes")
            Set outgoingChanges = AccessControlUtil.selectEditable(root.getOutgoingChanges(), control);
            for (Iterator<?> i = outgoingChanges.iterator(); i.hasNext();) {
                VersionedModelObject vmo = (VersionedModelObject) i.next();
                VersionedChangeDecorator cd = vmo.getDecorator(VersionedChangeDecorator.class, null);
                // Each object adds its decorator's local change. The HashSet drops duplicates by
                // equals, so the resulting array has no fixed order.
                changes.add(cd.getLocalChange());
            }
            return changes.toArray();
        }
        
        return EMPTY_ARRAY;
    }
}
