/*
 * Contract for the delivery package being installed; DeliveryPackageMetaContextImpl fills it from
 * the bundled site's metadata.xml when it is initialised.
 */
package com.privavik.pulse.installer.context.delivery;

import com.privavik.pulse.installer.context.ITypedContext;
import com.privavik.pulse.installer.model.delivery.BundledDeliveryPackage;

/**
 * The delivery package being installed.
 */
public interface IDeliveryPackageMetaContext extends ITypedContext {

	BundledDeliveryPackage getPackage();

	void setPackage(BundledDeliveryPackage deliveryPackage);
}
