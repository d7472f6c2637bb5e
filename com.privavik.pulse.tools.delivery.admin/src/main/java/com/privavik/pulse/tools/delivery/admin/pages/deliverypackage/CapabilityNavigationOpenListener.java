/*
 * Opening a row that holds a PackageCapability makes the dashboard's navigation manager select and
 * reveal that capability under the SoftwarePackNode type. Any other selection is ignored.
 */
package com.privavik.pulse.tools.delivery.admin.pages.deliverypackage;

import com.privavik.pulse.tools.delivery.admin.model.PackageCapability;
import com.privavik.pulse.tools.delivery.admin.model.SoftwarePackNode;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;

import org.eclipse.jface.viewers.IOpenListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.OpenEvent;

public class CapabilityNavigationOpenListener implements IOpenListener {
    private final IAdminDashboard dashboard;

    public CapabilityNavigationOpenListener(IAdminDashboard dashboard) {
        this.dashboard = dashboard;
    }
    public void open(OpenEvent event) {
        // Null means an empty selection or a non-capability element, and the event is then
        // ignored.
        PackageCapability input = getCapability(event);
        if (input == null) {
            return;
        }
        dashboard.getNavigationManager().selectAndReveal(
                SoftwarePackNode.class, input);
    }
    
    private PackageCapability getCapability(OpenEvent event) {
        ISelection selection = event.getSelection();
        // Checked before the cast, which assumes the viewer supplies a structured selection.
        if (selection.isEmpty()) {
            return null;
        }
        // With several rows selected, only the first one is used.
        Object firstElement = ((IStructuredSelection) selection)
                .getFirstElement();
        if (firstElement instanceof PackageCapability) {
            return (PackageCapability) firstElement;
        } else {
            return null;
        }
    }

}
