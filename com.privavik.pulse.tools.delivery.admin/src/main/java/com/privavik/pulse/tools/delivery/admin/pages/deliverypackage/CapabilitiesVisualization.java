/*
 * Renders PackageCapability items as table rows. Each row has a bold title, a subtitle, a 32x32
 * icon and a right-aligned enablement image, all read from the capability.
 */
package com.privavik.pulse.tools.delivery.admin.pages.deliverypackage;

import com.privavik.pulse.client.trans.ui.TitledItemTransTableVisualization;
import com.privavik.pulse.common.delivery.model.ImageSize;
import com.privavik.pulse.tools.delivery.admin.model.PackageCapability;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;

public class CapabilitiesVisualization extends
        TitledItemTransTableVisualization<PackageCapability> {

    /**
     * The same size sets both the image width passed to the superclass and the icon lookup,
     * keeping the column and the icons consistent.
     */
    private static final ImageSize IMAGE_SIZE = ImageSize.SIZE_32x32;
    private Font titleFont;
    private final IAdminDashboard dashboard;

    public CapabilitiesVisualization(IAdminDashboard dashboard) {
        // Only the width (getX) of the size is passed on.
        super("capabilities", dashboard.getBranding(), IMAGE_SIZE.getX());
        this.dashboard = dashboard;
    }

    @Override
    protected String getTitle(PackageCapability input) {
        return input.getTitle();
    }

    @Override
    protected String getSubtitle(PackageCapability input) {
        return input.getSubtitle();
    }

    @Override
    protected Image getImage(PackageCapability input) {
        return input.getIconImage(IMAGE_SIZE);
    }

    @Override
    protected Image getRightAlignedImage(PackageCapability input) {
        return input.getEnablementImage();
    }

    @Override
    protected Font getTitleFont(PackageCapability element) {
        // Created on the first request through the dashboard toolkit from the table, with bold
        // style, and then reused for every row.
        if (titleFont == null) {
            titleFont = dashboard
                    .getToolkit()
                    .createManagedFont(viewer.getTable(), SWT.NONE,
                            SWT.BOLD);
        }
        return titleFont;
    }
}
