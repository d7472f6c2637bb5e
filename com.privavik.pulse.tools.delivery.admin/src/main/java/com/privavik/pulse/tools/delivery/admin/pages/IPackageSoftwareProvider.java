/*
 * Declares what a page calls to manage delivery-package software: beyond adding a selection, it
 * removes a list, says whether an exposed software or IU entry may change version, lists candidate
 * versions and applies one.
 */
package com.privavik.pulse.tools.delivery.admin.pages;

import com.privavik.pulse.common.delivery.model.ModelObject;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageIncludeExposedIU;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageIncludeExposedSoftware;
import com.privavik.pulse.common.delivery.model.pack.IPackageDependencyProvider;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersion;

import java.util.List;
import java.util.SortedSet;

import org.osgi.framework.Version;

public interface IPackageSoftwareProvider extends IPackageSoftwareSelector
{
    public void removeSelectedSoftware(List<ModelObject> data);

    public boolean canChangeVersion(DeliveryPackageIncludeExposedSoftware software);

    public boolean canChangeVersion(DeliveryPackageIncludeExposedIU iu);

    /**
     * Candidate versions come back as a sorted set of OSGi versions, taken with a dependency
     * provider and the known pack versions.
     */
    public SortedSet<Version> getExposedSoftwareVersions(DeliveryPackageIncludeExposedSoftware software,
            IPackageDependencyProvider dependencyProvider, SortedSet<SoftwarePackVersion> packVersions);

    public void changeVersion(ModelObject selected, Object data);

    public List<ModelObject> getRemovableSoftware();
}
