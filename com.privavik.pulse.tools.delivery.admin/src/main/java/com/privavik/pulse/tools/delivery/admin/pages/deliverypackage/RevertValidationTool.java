/*
 * Checks that everything a delivery package points to still exists in the admin console model, and
 * returns the first missing item as a user message, or null when every reference resolves. The
 * checks run in a fixed order: access, security and environmental policies, then the primary pack,
 * secondary packs, included IUs, included software, and finally the principal package of a
 * secondary package. Exact versions are matched through a single-point VersionRange "[v,v]". A
 * reference with no version only needs its pack or library to exist by ID. Because each check
 * returns at once, only the earliest failure is ever reported.
 */
package com.privavik.pulse.tools.delivery.admin.pages.deliverypackage;

import com.privavik.pulse.client.metavc.model.AdminConsoleRoot;
import com.privavik.pulse.common.delivery.model.IDValue;
import com.privavik.pulse.common.delivery.model.VersionedModelObject;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageIncludeExposedIU;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageIncludeExposedSoftware;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackagePolicies;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageReferencedPack;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePack;
import com.privavik.pulse.common.delivery.model.policy.EnvironmentalPolicy;

import org.eclipse.osgi.service.resolver.VersionRange;
import org.osgi.framework.Version;

public abstract class RevertValidationTool {

    /**
     * Returns null on success; otherwise a message naming the kind of reference that could not be
     * found.
     */
    public static String validateReferences(DeliveryPackage pack) {
	AdminConsoleRoot acr = AdminConsoleRoot.getRoot();
	DeliveryPackagePolicies references = pack.getPolicies();

	// Policies go through isNullOrDeleted, so a policy that still exists but is marked deleted
	// counts as unavailable.
	if (isNullOrDeleted(acr.getAccessPolicy(references
		.getAccessPolicy().getId()))) {
	    return "The required Access Policy is no longer available";
	}

	if (isNullOrDeleted(acr.getSecurityPolicy(references
		.getSecurityPolicy().getId()))) {
	    return "The required Security Policy is no longer available";
	}

	EnvironmentalPolicy environmentalPolicy = acr
		.getEnvironmentalPolicy(references.getEnvironmentalPolicy()
			.getId());
	if (isNullOrDeleted(environmentalPolicy)) {
	    return "The required Environmental Policy is no longer available";
	}

	// For the primary pack, one surviving listed version is enough: with versions 1.0 and 2.0
	// listed, 1.0 removed and 2.0 present, the loop stops at 2.0 and the check passes.
	if (pack.getPrimaryPack() != null) {
	    DeliveryPackageReferencedPack reference = pack.getPrimaryPack();
	    boolean versionFound = false;
	    if (reference.getVersions() != null
		    && reference.getVersions().getVersions() != null
		    && !reference.getVersions().getVersions().isEmpty()) {
		for (IDValue version : reference.getVersions().getVersions()) {
		    // The range "[1.2.0,1.2.0]" is closed at both ends, so it admits exactly that one
		    // version.
		    if (acr.getPackVersion(
			    reference.getId(),
			    new VersionRange("[" + version.getId()
				    + "," + version.getId() + "]")) != null) {
			versionFound = true;
			break;
		    }
		}
	    } else {
		// No particular version
		SoftwarePack softwarePack = acr.getPackByID(reference.getId());
		if (softwarePack != null) {
		    versionFound = true;
		}
	    }
	    if (!versionFound) {
		return "The required Software Pack version is no longer available";
	    }
	}

	// Each secondary pack must pass on its own, and the first one that fails ends validation.
	if (pack.getSecondaryPacks() != null) {
	    for (DeliveryPackageReferencedPack reference : pack
		    .getSecondaryPacks()) {
		boolean versionFound = false;
		if (reference.getVersions() != null
			&& reference.getVersions().getVersions() != null
			&& !reference.getVersions().getVersions().isEmpty()) {
		    for (IDValue version : reference.getVersions()
			    .getVersions()) {
			if (acr.getPackVersion(reference.getId(),
				new VersionRange("[" + version.getId() + ","
					+ version.getId() + "]")) != null) {
			    versionFound = true;
			}
		    }
		    if (!versionFound) {
			return "The required Software Pack version is no longer available";
		    }
		} else {
		    // No particular version
		    if (acr.getPackByID(reference.getId()) == null) {
			return "The required Software Pack version is no longer available";
		    }
		}
	    }
	}

	if (pack.getIncludedIUs() != null) {
	    for (DeliveryPackageIncludeExposedIU iu : pack.getIncludedIUs()) {
		// versionFound starts true, so an IU whose origin matches neither case of the switch
		// passes without any lookup.
		boolean versionFound = true;
		switch (iu.getFrom()) {
		case LIBRARY:
		    String reference = iu.getReference();
		    Version version = iu.getVersion();
		    // A null version or Version.emptyVersion (0.0.0) means no particular version, so only
		    // the library's existence by ID is checked.
		    if (version == null || Version.emptyVersion.equals(version)) {
			// No particular version
			if (acr.getThirdPartyLibraryByID(reference) == null) {
			    versionFound = false;
			}
		    } else {
			// Particular version
			if (acr.getThirdPartyLibraryVersion(
				reference,
				new VersionRange("[" + version + ","
					+ version + "]")) == null) {
			    versionFound = false;
			}
		    }
		    if (!versionFound) {
			return "The required Third Party Library version is no longer available";
		    }
		    break;
		case PACK:
		    // PACK IUs follow the same rule as libraries, but the lookups go through the pack
		    // methods.
		    reference = iu.getReference();
		    version = iu.getVersion();
		    if (version == null || Version.emptyVersion.equals(version)) {
			// No particular version
			SoftwarePack softwarePack = acr.getPackByID(reference);
			if (softwarePack == null) {
			    versionFound = false;
			}
		    } else {
			// Particular version
			if (acr.getPackVersion(reference, new VersionRange("["
				+ version + "," + version + "]")) == null) {
			    versionFound = false;
			}
		    }
		    if (!versionFound) {
			return "The required Software Pack version is no longer available";
		    }
		    break;
		}
	    }
	}

	// Included software entries are checked the same way as PACK IUs, with the same failure
	// message.
	if (pack.getIncludedSoftware() != null) {
	    for (DeliveryPackageIncludeExposedSoftware software : pack
		    .getIncludedSoftware()) {
		boolean versionFound = true;
		String reference = software.getReference();
		Version version = software.getVersion();
		if (version == null || Version.emptyVersion.equals(version)) {
		    // No particular version
		    SoftwarePack softwarePack = acr.getPackByID(reference);
		    if (softwarePack == null) {
			versionFound = false;
		    }
		} else {
		    // Particular version
		    if (acr.getPackVersion(reference, new VersionRange("["
			    + version + "," + version + "]")) == null) {
			versionFound = false;
		    }
		}
		if (!versionFound) {
		    return "The required Software Pack version is no longer available";
		}
	    }
	}

	// A secondary package also needs its principal package to be found among active packages and
	// still be flagged as a principal by the root.
	if (pack.isSecondaryPackage()) {
	    String uuid = pack.getPrincipalPackageId().getId();
	    DeliveryPackage principalPackage = acr.getPackageByID(uuid,
		    AdminConsoleRoot.VersionedModelObjectFilter.ACTIVE);
	    if (principalPackage == null || !acr.isPrincipalPackage(uuid)) {
		return "The required Principal Package is no longer available";
	    }
	}

	return null;
    }

    /**
     * Returns true when the object is null or marked deleted; only the three policy checks use it.
     */
    private static boolean isNullOrDeleted(VersionedModelObject object) {
	if (object != null && !object.isDeleted()) {
	    return false;
	}
	return true;
    }

}
