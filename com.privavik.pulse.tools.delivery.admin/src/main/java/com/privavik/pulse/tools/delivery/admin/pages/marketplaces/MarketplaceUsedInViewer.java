/*
 * A single-column table that lists what consumes a marketplace, showing delivery packages and
 * marketplaces side by side. The runtime type of each element decides its label, its sort key and
 * its 16x16 icon, and elements of any other type get empty text and no image. Labels carry a type
 * suffix, but compare sorts on the bare name from getName, so the suffix never affects the order.
 * The header is always "Consumers" and each column gets a tight-fit layout.
 */
package com.privavik.pulse.tools.delivery.admin.pages.marketplaces;

import com.privavik.pulse.client.trans.ui.ITransBrandingProvider;
import com.privavik.pulse.client.trans.ui.TraditionalTransTableVisualization;
import com.privavik.pulse.client.trans.ui.TransColumnFitTightData;
import com.privavik.pulse.client.trans.ui.TransTableViewer;
import com.privavik.pulse.common.delivery.model.ImageSize;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.marketplace.Marketplace;
import com.privavik.pulse.tools.delivery.admin.accesscontrol.AdvancedTeamDelegationHelper;
import com.privavik.pulse.tools.delivery.admin.internal.Activator;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;

import org.eclipse.jface.viewers.ColumnLayoutData;
import org.eclipse.swt.graphics.Image;

public class MarketplaceUsedInViewer extends TraditionalTransTableVisualization<Object,UsedInColumns> {
	
	private final ImageSize IMAGE_SIZE = ImageSize.SIZE_16x16;
	/**
	 * Used only to look up the default marketplace icon when a marketplace has no images of its
	 * own.
	 */
	private final IAdminDashboard dashboard;

	public MarketplaceUsedInViewer( String id, IAdminDashboard dashboard, ITransBrandingProvider branding ) {
		super( id, branding, UsedInColumns.class );
		
		this.dashboard = dashboard;
	}

	@Override
	protected String getText(Object element, UsedInColumns column) {
		if( element instanceof DeliveryPackage) {
			DeliveryPackage dp = (DeliveryPackage)element;
			// For example, a package titled "Tools" is shown as "Tools - Delivery Package".
			return dp.getBranding().getTitle() + " - Delivery Package";
		} else if( element instanceof Marketplace ) {
			Marketplace collection = (Marketplace)element;
			return collection.getBranding().getName() + " - Secure Marketplace";
		} 
		return "";
	}
	
	/**
	 * Compares bare names with case-sensitive String.compareTo, so "Zeta" sorts before "alpha". A
	 * package and a marketplace with the same name compare as 0, and unknown types sort as ""
	 * ahead of everything.
	 */
	protected int compare(Object e1, Object e2) {
		String title1 = getName(e1);
		String title2 = getName(e2);
		return title1.compareTo(title2);
	}

	private String getName(Object obj) {
		if( obj instanceof DeliveryPackage ) {
			DeliveryPackage dp = (DeliveryPackage)obj;
			return dp.getBranding().getTitle();
		} else if( obj instanceof Marketplace )  {
			Marketplace mp = (Marketplace)obj;
			return mp.getBranding().getName();
		}
		return "";
	}

	@Override
	protected ColumnLayoutData getColumnLayoutData( UsedInColumns column, TransTableViewer viewer) {
		return new TransColumnFitTightData();
	}

	@Override
	protected String getColumnHeader(UsedInColumns column) {
		return "Consumers";
	}
	
	@Override
	protected Image getImage(Object element, UsedInColumns column) {
		if( element instanceof DeliveryPackage) {
			DeliveryPackage dp = (DeliveryPackage)element;
			// The package icon combines the package's own branding with the branding of its
			// primary pack reference, which is looked up through AdvancedTeamDelegationHelper.
			return Activator.getImage( this.IMAGE_SIZE, dp.getBranding(),	
				AdvancedTeamDelegationHelper.getPrimaryPackReference(dp).getBranding() );
		} else if( element instanceof Marketplace ) {
			Marketplace collection = (Marketplace)element;
			// A marketplace with null images falls back to the configured default icon. Both
			// branches draw at IMAGE_SIZE.
			if( collection.getBranding().getImages() != null )
				return Activator.getImage( this.IMAGE_SIZE, collection.getBranding() );
			else
				return Activator.getImage( this.IMAGE_SIZE, dashboard.getConfiguration().get(MarketplaceKeys.MARKETPLACE_DEFAULT_ICON_32) );
		} 
		// Other element types show no icon.
		return null;
	}
}
