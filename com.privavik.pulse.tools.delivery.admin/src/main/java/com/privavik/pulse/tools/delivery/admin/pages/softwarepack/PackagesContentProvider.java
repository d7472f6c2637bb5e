/*
 * Supplies a JFace viewer with the packages of a software pack or pack family. It keeps only the
 * active versioned objects and then only those that access control marks as visible. inputChanged
 * records the viewer's control so the visibility check can use it when getElements runs.
 */
package com.privavik.pulse.tools.delivery.admin.pages.softwarepack;

import com.privavik.pulse.client.metavc.model.AdminConsoleRoot;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePack;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackFamily;
import com.privavik.pulse.tools.delivery.admin.accesscontrol.AccessControlUtil;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.widgets.Control;

public class PackagesContentProvider implements IStructuredContentProvider {

    private static final Object[] EMPTY_ARRAY = new Object[0];

    private Control control;

    public void dispose() {
    }

    /**
     * A null viewer clears the stored control, and any other viewer replaces it.
     */
    public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
        if (viewer == null) {
            control = null;
        } else {
            control = viewer.getControl();
        }
    }

    /**
     * Pack and family inputs are filtered the same way, and any other input, including null,
     * yields the shared empty array.
     */
    public Object[] getElements(Object inputElement) {
        if (inputElement instanceof SoftwarePack) {
            SoftwarePack pack = (SoftwarePack) inputElement;
            return AccessControlUtil.selectVisible(
                    AdminConsoleRoot.getRoot().filterVersionedModelObjects(
                            pack.getPackages(),
                            AdminConsoleRoot.VersionedModelObjectFilter.ACTIVE), control)
                    .toArray();
        }
        if (inputElement instanceof SoftwarePackFamily) {
            SoftwarePackFamily family = (SoftwarePackFamily) inputElement;
            return AccessControlUtil.selectVisible(
                    AdminConsoleRoot.getRoot().filterVersionedModelObjects(
                            family.getPackages(),
                            AdminConsoleRoot.VersionedModelObjectFilter.ACTIVE), control)
                    .toArray();
        }
        return EMPTY_ARRAY;
    }

}
