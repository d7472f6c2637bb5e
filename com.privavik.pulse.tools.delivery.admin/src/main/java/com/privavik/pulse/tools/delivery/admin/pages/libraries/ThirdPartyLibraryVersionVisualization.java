/*
 * Renders a row of the third-party library versions table. Each row has a 32x32 icon, the version
 * as its title, and a subtitle built from a configured message pattern filled with three counts.
 * Null collections count as zero. The bold title font is created on first use and reused after
 * that.
 */
package com.privavik.pulse.tools.delivery.admin.pages.libraries;

import com.privavik.pulse.client.trans.ui.TitledItemTransTableVisualization;
import com.privavik.pulse.common.delivery.model.ImageSize;
import com.privavik.pulse.common.delivery.model.thirdparty.ThirdPartyLibraryVersion;
import com.privavik.pulse.tools.delivery.admin.internal.Activator;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;

import java.text.MessageFormat;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;

public class ThirdPartyLibraryVersionVisualization extends
		TitledItemTransTableVisualization<ThirdPartyLibraryVersion> {

	private static final ImageSize IMAGE_SIZE = ImageSize.SIZE_32x32;
	
	private final IAdminDashboard dashboard;
	private Font titleFont;

	public ThirdPartyLibraryVersionVisualization( IAdminDashboard dashboard ) {
		// The icon width, 32, is passed to the base visualization, which it presumably uses for
		// layout.
		super( "versions", dashboard.getBranding(), IMAGE_SIZE.getX() );
		this.dashboard = dashboard;
	}

	@Override
	protected String getTitle( ThirdPartyLibraryVersion item ) {
		return item.getVersion().toString();
	}	
	
	protected String getSubtitle( ThirdPartyLibraryVersion item ) {
		// The pattern's arguments are {0} imported-from count, {1} combined dependency count and
		// {2} exposed count, in that order.
		return MessageFormat.format( dashboard.getConfiguration().get( LibrariesKeys.LIBRARY_VERSIONS_SECTION_THIRD_PARTY_SUBTITLE ),
				getImportedFromCount( item ), getDependenciesCount( item ), getExposedCount( item ) );
	}
	
	private int getImportedFromCount( ThirdPartyLibraryVersion item ) {
		return item.getImportedFrom() == null ? 0 : item.getImportedFrom().size();
	}
	
	private int getExposedCount( ThirdPartyLibraryVersion item ) {
		return item.getExposed() == null ? 0 : item.getExposed().size();
	}

	private int getDependenciesCount( ThirdPartyLibraryVersion item ) {
		// Pack dependencies and third-party dependencies are added together. For example, 2 pack
		// plus 3 third-party dependencies gives 5.
		return ( item.getPackDependencies() == null ? 0 : item.getPackDependencies().size() ) +
		       ( item.getThirdPartyDependencies() == null ? 0 : item.getThirdPartyDependencies().size() );  
	}
	
	@Override
	protected Image getImage( ThirdPartyLibraryVersion item ) {
		return Activator.getImage( IMAGE_SIZE, dashboard.getConfiguration().get( LibrariesKeys.THIRD_PARTY_LIBRARY_VERSION_IMAGE ) );
	}

	@Override
	protected Image getRightAlignedImage( ThirdPartyLibraryVersion item ) {
		// Null means rows show no right-aligned image.
		return null;
	}

	protected Font getTitleFont( ThirdPartyLibraryVersion element ) {
		// The font is created once, by the toolkit's managed-font call, and then cached for every
		// row.
		if( titleFont == null ) {
			titleFont = dashboard.getToolkit().createManagedFont( viewer.getTable(), SWT.NORMAL, SWT.BOLD );
		}
		return titleFont;
	}

}
