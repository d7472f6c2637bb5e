/*
 * Renders each VersionedChange as a titled table row. Its title, subtitle and image all come from
 * the TitledVisualizationDecorator of the change's model object, obtained with the dashboard as
 * context. The image size given at construction is used for the image of every row, and its X
 * value is passed to the superclass.
 */
package com.privavik.pulse.tools.delivery.admin.pages.outgoing;

import com.privavik.pulse.client.trans.ui.TitledItemTransTableVisualization;
import com.privavik.pulse.common.delivery.model.ImageSize;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;

import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;

/**
 * Visualizes a versioned change with a <code>TitledItemTransTableVisualization</code>
 * 
 * 
 */
public class VersionedChangeVisualization extends TitledItemTransTableVisualization<VersionedChange> {

	protected IAdminDashboard dashboard;
	protected final ImageSize imageSize;
	protected Font titleFont;

	protected VersionedChangeVisualization(IAdminDashboard dashboard, ImageSize imageSize) {
		super("changes", dashboard.getBranding(), imageSize.getX()); //$NON-NLS-1$
		this.dashboard = dashboard;
		this.imageSize = imageSize;
	}

	@Override
	protected String getTitle(VersionedChange value) {
		return value.getModelObject().getDecorator(
				TitledVisualizationDecorator.class, dashboard)
		.getTitle();
	}

	@Override
	protected String getSubtitle(VersionedChange value) {
		return value.getModelObject().getDecorator(
				TitledVisualizationDecorator.class, dashboard)
		.getSubtitle();
	}

	@Override
	protected Image getImage(VersionedChange value) {
		return value.getModelObject().getDecorator(
				TitledVisualizationDecorator.class, dashboard).getImage(imageSize);
	}

	@Override
	protected Font getTitleFont(VersionedChange value) {
		if (titleFont == null) {
			// The title font is created once, on the first request, from the viewer's table
			// through the dashboard toolkit, and every later row reuses it.
			titleFont = dashboard.getToolkit().createManagedFont(this.viewer.getTable(), 0, 1);
		}
		return titleFont;
	}
}
