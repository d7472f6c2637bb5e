/*
 * Gives text and icons for RCP product modes in a viewer. The text depends only on the mode. The
 * icon also depends on whether the mode equals the one the mode provider reports as active for its
 * current package, which picks a selected or a plain variant.
 */
package com.privavik.pulse.tools.delivery.admin.eclipsestd.softwarepack.rcp;

import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageRCPProductMode;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;
import com.privavik.pulse.tools.delivery.admin.pages.deliverypackage.PackageDetailsKeys;

import org.eclipse.jface.viewers.IBaseLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

public class RCPProductModeLabelProvider extends LabelProvider implements IBaseLabelProvider{

	private IAdminDashboard dashboard;
	private IModeProvider provider;

	public RCPProductModeLabelProvider(IAdminDashboard dashboard, IModeProvider provider) {
		this.dashboard = dashboard;
		this.provider = provider;
	}
	
	
	@Override
	public String getText(Object element) {
		// Elements must be product modes, and any other type fails the cast. Modes other than
		// PACKAGE and LINEUP, PRODUCT included, fall through to "Not in use".
		DeliveryPackageRCPProductMode mode = (DeliveryPackageRCPProductMode) element;
		
		switch (mode) {
		case PACKAGE:
			return "Based on Package";
		case LINEUP:
			return "Product Line-up";
		}
		
		return "Not in use";
	}
	
	
	

	@Override
	public Image getImage(Object element) {
		DeliveryPackageRCPProductMode mode = (DeliveryPackageRCPProductMode) element;
		// Looked up on every call rather than stored, so each icon reflects the provider's current
		// answer.
		DeliveryPackageRCPProductMode selectedMode = provider.getActiveMode(provider.getDeliveryPackage());
		
		boolean isSelected = selectedMode == mode;
		
		switch (mode) {
		case PACKAGE:
			if (isSelected){
				return dashboard.getImages().get(PackageDetailsKeys.RCP_MODE_PACKAGE_SELECTED);
			}
			return dashboard.getImages().get(PackageDetailsKeys.RCP_MODE_PACKAGE);
		// PRODUCT and LINEUP share the product icons. For example, LINEUP while LINEUP is active
		// gets the selected product icon, and PRODUCT at that moment gets the plain one.
		case PRODUCT:
		case LINEUP:
			if (isSelected){
				return  dashboard.getImages().get(PackageDetailsKeys.RCP_MODE_PRODUCT_SELECTED);
			}
			return dashboard.getImages().get(PackageDetailsKeys.RCP_MODE_PRODUCT);
		}
		
		
		// Any other mode gets the base LabelProvider image, which is null.
		return super.getImage(element);
	}
	
	
	
	
	
}
