/*
 * Renders each detail row as a titled table item. Its title, subtitle and image are keys that are
 * resolved through the dashboard configuration on each call.
 */
package com.privavik.pulse.tools.delivery.admin.pages.outgoing;

import com.privavik.pulse.client.trans.ui.TitledItemTransTableVisualization;
import com.privavik.pulse.common.delivery.model.ImageSize;
import com.privavik.pulse.installer.annotation.ImageKey;
import com.privavik.pulse.tools.delivery.admin.internal.Activator;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;
import com.privavik.pulse.tools.delivery.admin.pages.outgoing.diff.VersionedModelObjectChanges;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;

public class DetailedChangesVisualization extends
        TitledItemTransTableVisualization<VersionedModelObjectChanges> {
    
    private final IAdminDashboard dashboard;
    
    private final ImageSize imageSize;
    
    private Font titleFont;

    public DetailedChangesVisualization(IAdminDashboard dashboard, ImageSize imageSize) {
        // Only the X component of imageSize goes to the superclass; the full size is kept for
        // loading images.
        super("details", dashboard.getBranding(), imageSize.getX());
        this.dashboard = dashboard;
        this.imageSize = imageSize;
    }
    
    @Override
    protected int getStyleBits() {
        return super.getStyleBits();
    }

    @Override
    protected String getTitle(VersionedModelObjectChanges element) {
        // The element holds a text key rather than text, so the configured string is looked up
        // each time.
        return dashboard.getConfiguration().get(element.getTitle());
    }

    @Override
    protected String getSubtitle(VersionedModelObjectChanges element) {
        return dashboard.getConfiguration().get(element.getSubTitle());
    }

    @Override
    protected Image getImage(VersionedModelObjectChanges element) {
        ImageKey imageKey = element.getImage();
        // Rows with no image key show no image; otherwise the key's configured value is loaded at
        // imageSize.
        if (imageKey == null)
            return null;
        return Activator.getImage(imageSize, dashboard.getConfiguration().get(imageKey));
    }

    @Override
    protected Font getTitleFont(VersionedModelObjectChanges element) {
        // Created once, on first use, through the dashboard toolkit for the viewer's table with
        // SWT.BOLD; later calls return the same font.
        if (titleFont == null) {
            titleFont = dashboard.getToolkit().createManagedFont(viewer.getTable(), SWT.NONE, SWT.BOLD);
        }
        return titleFont;
    }

}
