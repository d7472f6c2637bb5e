/*
 * Base for edits to a delivery package's version data. apply looks up the primary pack through
 * AdvancedTeamDelegationHelper and attaches a new empty DeliveryPackagePackVersions if the pack
 * has none. It then passes that object to the subclass hook and reports the package as the changed
 * object.
 */
package com.privavik.pulse.tools.delivery.admin.pages.deliverypackage;

import com.privavik.pulse.common.delivery.model.ModelObject;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackagePackVersions;
import com.privavik.pulse.tools.delivery.admin.accesscontrol.AdvancedTeamDelegationHelper;
import com.privavik.pulse.tools.delivery.admin.model.persist.IApplyModelChanges;

public abstract class ApplyVersionsChange implements
        IApplyModelChanges<DeliveryPackage> {

    @Override
    public ModelObject[] apply(DeliveryPackage dp) {
        // A null package yields an empty array, so no object is reported as changed.
        if (dp == null) {
            return new ModelObject[]{};
        }
        DeliveryPackagePackVersions versions = AdvancedTeamDelegationHelper.getPrimaryPack(dp).getVersions();
        // Created and attached once, so subclasses never receive null and their edits land on the
        // pack.
        if (versions == null) {
            versions = new DeliveryPackagePackVersions();
            AdvancedTeamDelegationHelper.getPrimaryPack(dp).setVersions(versions);
        }
        apply(versions);
        return new ModelObject[] { dp };
    }

    /**
     * Subclasses change the given object in place; nothing is returned from this hook.
     */
    protected abstract void apply(DeliveryPackagePackVersions c);

}
