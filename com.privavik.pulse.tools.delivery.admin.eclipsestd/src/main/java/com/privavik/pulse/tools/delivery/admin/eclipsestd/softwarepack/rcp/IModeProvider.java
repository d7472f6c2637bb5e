/*
 * Supplies the edited delivery package and tells which RCP product mode is active for a package,
 * so labels can mark the selected mode.
 */
package com.privavik.pulse.tools.delivery.admin.eclipsestd.softwarepack.rcp;

import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageRCPProductMode;

public interface IModeProvider {

	public DeliveryPackage getDeliveryPackage();

	public DeliveryPackageRCPProductMode getActiveMode(DeliveryPackage pack);

}
