/*
 * Applies branding edits to a delivery package and returns the branding as the single changed
 * model object; a null package yields an empty array.
 */
package com.privavik.pulse.tools.delivery.admin.model.persist;

import com.privavik.pulse.common.delivery.model.ModelObject;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageBranding;

public abstract class ApplyDeliveryPackageBrandingChanges implements IApplyModelChanges<DeliveryPackage> {
	public final ModelObject[] apply(DeliveryPackage dp) {
		if (dp == null)
			return new ModelObject[] {};
		DeliveryPackageBranding branding = dp.getBranding();
		// Creating and attaching a branding here means subclasses never receive null.
		if (branding == null) {
			branding = new DeliveryPackageBranding();
			dp.setBranding(branding);
		}
		
		apply( branding );
							
		return new ModelObject[] { branding };
	}

	protected abstract void apply(DeliveryPackageBranding branding);
}
