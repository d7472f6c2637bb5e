/*
 * Builds the branding part of a JetBrains package overview by reusing the shared branding section.
 * It is created by the details page's overview tab, which hands in the owning page and its tab
 * folder; both are kept here next to the inherited state.
 */
package com.privavik.pulse.tools.delivery.admin.jetbrains.softwarepack;

import com.privavik.pulse.client.trans.ui.TransCheckbox;
import com.privavik.pulse.client.trans.ui.TransGroup;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;
import com.privavik.pulse.tools.delivery.admin.pages.deliverypackage.PackageBrandingOverviewSection;

import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class JetBrainsPackageBrandingOverviewSection extends
        PackageBrandingOverviewSection {
    private TransCheckbox rcpCheckbox;
    private CTabItem rcpTab = null;
    protected CTabFolder tabFolder;
    private JetBrainsPackageDetailsPage detailsPage;

    public JetBrainsPackageBrandingOverviewSection(IAdminDashboard dashboard,
            CTabFolder tabFolder, JetBrainsPackageDetailsPage detailsPage) {
        // Passes a fixed true to the superclass, so the editable flag that the overview tab page
        // receives is not forwarded.
        super(dashboard, true);
        this.tabFolder = tabFolder;
        this.detailsPage = detailsPage;
    }

    @Override
    protected Control doCreateControls(Composite parent) {
        // The cast requires the superclass to build a TransGroup here; any other control type
        // raises a ClassCastException when the section is created.
        return (TransGroup) super.doCreateControls(parent);
    }

    @Override
    protected void modelChanged() {
        super.modelChanged();
    }

}
