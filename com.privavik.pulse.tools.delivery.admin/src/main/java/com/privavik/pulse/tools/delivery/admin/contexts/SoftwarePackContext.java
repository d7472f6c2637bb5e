/*
 * Declares a typed context, marked alwaysAvailable through its ContextMeta annotation, that holds
 * a software pack family, a pack and its version, plus a secondary version and component. It also
 * holds a package to update, a principal package, a license group and two flags. A set of
 * callbacks, each taking a DeliveryPackage through packageCreated, is managed by add and remove
 * methods.
 */
package com.privavik.pulse.tools.delivery.admin.contexts;

import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePack;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackFamily;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersion;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersionComponent;
import com.privavik.pulse.installer.annotation.ContextMeta;
import com.privavik.pulse.installer.context.ITypedContext;

import java.util.Set;

@ContextMeta(alwaysAvailable=true)
public interface SoftwarePackContext extends ITypedContext {

	void setSoftwarePackFamily(SoftwarePackFamily softwarePackFamily);

	SoftwarePackFamily getSoftwarePackFamily();

	void setSoftwarePack(SoftwarePack softwarePack);

	SoftwarePack getSoftwarePack();

	void setSoftwarePackVersion(SoftwarePackVersion softwarePackVersion);

	SoftwarePackVersion getSoftwarePackVersion();

	void setSecondarySoftwarePackVersion(SoftwarePackVersion secondarySoftwarePackVersion);

	SoftwarePackVersion getSecondarySoftwarePackVersion();
	
	void setSecondarySoftwarePackVersionComponent(SoftwarePackVersionComponent secondarySoftwarePackVersionComponent);

	SoftwarePackVersionComponent getSecondarySoftwarePackVersionComponent();

	/**
	 * Implementations receive the DeliveryPackage passed to packageCreated.
	 */
	interface IDeliveryPackageCreationCallback {
		void packageCreated(DeliveryPackage deliverPack);
	}

	void addPackageCreationCallback(IDeliveryPackageCreationCallback callback);

	void removePackageCreationCallback(IDeliveryPackageCreationCallback callback);

	/**
	 * Returned as a Set, so a callback equal to one already held appears only once.
	 */
	Set<IDeliveryPackageCreationCallback> getPackageCreationCallbacks();

	void setExplicitSoftwarePack(boolean explicitSoftwarePack);

	boolean isExplicitSoftwarePack();

	void setPackageToUpdate(DeliveryPackage packageToUpdate);
	
	DeliveryPackage getPackageToUpdate();

	/**
	 * @param licenseGroup the licenseGroup to set
	 */
	void setLicenseGroup(String licenseGroup);

	/**
	 * @return the licenseGroup
	 */
	String getLicenseGroup();

	boolean isCreateSecondary();

	void setCreateSecondary(boolean createSecondary);

	DeliveryPackage getPrincipalPackage();

	void setPrincipalPackage(DeliveryPackage principalPackage);

}
