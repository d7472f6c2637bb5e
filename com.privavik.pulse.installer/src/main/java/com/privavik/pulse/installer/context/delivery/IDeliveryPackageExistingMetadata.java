/*
 * Contract for holding the metadata of the package version already installed, stored with the
 * setter and read back with the getter as a BundledDeliveryPackage.
 */
package com.privavik.pulse.installer.context.delivery;

import com.privavik.pulse.installer.context.ITypedContext;
import com.privavik.pulse.installer.model.delivery.BundledDeliveryPackage;

/**
 * The metadata of the package version already installed.
 */
public interface IDeliveryPackageExistingMetadata extends ITypedContext {

	BundledDeliveryPackage getExistingPackageMetadata();

	void setExistingPackageMetadata(BundledDeliveryPackage deliveryPackage);
}
