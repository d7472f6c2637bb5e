/*
 * Draws each marketplace row as a 32x32 icon with a bold title from the branding name and a
 * subtitle from the branding description. The icon width is passed to the superclass to reserve
 * room for it. A marketplace without images falls back to the configured default icon.
 */
package com.privavik.pulse.tools.delivery.admin.pages.marketplaces;

import com.privavik.pulse.client.trans.ui.TitledItemTransTableVisualization;
import com.privavik.pulse.common.delivery.model.ImageSize;
import com.privavik.pulse.common.delivery.model.marketplace.Marketplace;
import com.privavik.pulse.tools.delivery.admin.internal.Activator;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;

public class MarketplacesVisualization extends TitledItemTransTableVisualization<Marketplace> {

	private static final ImageSize IMAGE_SIZE = ImageSize.SIZE_32x32;
	
	private final IAdminDashboard dashboard;
	private Font titleFont;

	protected MarketplacesVisualization( IAdminDashboard dashboard ) {
		// The superclass receives the icon's width in pixels, 32 for SIZE_32x32.
		super( "marketplaces", dashboard.getBranding(), IMAGE_SIZE.getX() );
		
		this.dashboard = dashboard;		
	}
	
	@Override
	protected String getTitle(Marketplace element) {
		return element.getBranding().getName();
	}

	@Override
	protected String getSubtitle(Marketplace element) {
		return element.getBranding().getDescription();
	}

	@Override
	protected Image getImage(Marketplace element) {
		if( element.getBranding().getImages() != null ) {
			return Activator.getImage( IMAGE_SIZE, element.getBranding() );
		} else {
			return Activator.getImage( IMAGE_SIZE, dashboard.getConfiguration().get(MarketplaceKeys.MARKETPLACE_DEFAULT_ICON_32)  );
		}
	}

	@Override
	protected Font getTitleFont(Marketplace element) {
		// Created on first request from the dashboard toolkit against the viewer's table, then
		// reused for every row.
		if( titleFont == null ) {
			titleFont = dashboard.getToolkit().createManagedFont(viewer.getTable(), SWT.NONE, SWT.BOLD);
		}
		return titleFont;
	}
}
