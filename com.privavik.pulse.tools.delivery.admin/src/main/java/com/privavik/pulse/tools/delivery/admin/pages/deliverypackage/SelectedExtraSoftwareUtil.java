/*
 * Finds which version of a delivery package's primary software pack applies. primaryPack compares
 * each version of the referenced SoftwarePack with the first version ID listed in the package's
 * primary pack reference, parsed as a p2 Version, and returns the match. When the reference lists
 * no versions or nothing matches, it falls back to the pack's last version.
 */
package com.privavik.pulse.tools.delivery.admin.pages.deliverypackage;

import com.privavik.pulse.common.delivery.model.IDValue;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackagePackVersions;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePack;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersion;
import com.privavik.pulse.tools.delivery.admin.accesscontrol.AdvancedTeamDelegationHelper;

import org.eclipse.equinox.p2.metadata.Version;

public class SelectedExtraSoftwareUtil {

    public static SoftwarePackVersion primaryPack(DeliveryPackage deliveryPkg) {
	SoftwarePack primaryPackReference = AdvancedTeamDelegationHelper
		.getPrimaryPackReference(deliveryPkg);
	SoftwarePackVersion primaryPackInclude = null;
	// The same reference list is fetched on every pass, and only its first ID is ever compared.
	for (SoftwarePackVersion version : primaryPackReference.getVersions()) {
	    DeliveryPackagePackVersions deliveryPackagePack = AdvancedTeamDelegationHelper
		    .getPrimaryPack(deliveryPkg).getVersions();
	    if (deliveryPackagePack == null
		    || deliveryPackagePack.getVersions() == null
		    || deliveryPackagePack.getVersions().isEmpty()) {
		continue;
	    }
	    IDValue idValue = deliveryPackagePack.getVersions().first();
	    if (idValue.getId() != null
		    && Version.parseVersion(idValue.getId()).equals(
			    version.getVersion())) {
		primaryPackInclude = version;
		break;
	    }
	}
	// The fallback is the last element of the pack's versions set.
	if (primaryPackInclude == null) {
	    primaryPackInclude = primaryPackReference.getVersions().last();
	}
	return primaryPackInclude;
    }

}
