/*
 * Supplies the elements of a JFace structured viewer listing extra software. For a DeliveryPackage
 * input it builds one flat list of exposed IUs, exposed software followed by their optional
 * entries, and components. These come from the environmental policy, the principal package (for a
 * secondary package), the package itself and its primary pack requirements. Policy and principal
 * IUs are duplicated before being flagged, while the package's own entries are live model objects
 * whose flags are reset in place on each call. For an EnvironmentalPolicy input it lists only that
 * policy's own extra software and components, and any other input yields an empty array.
 */
package com.privavik.pulse.tools.delivery.admin.pages.deliverypackage;

import com.privavik.pulse.client.metavc.model.AdminConsoleRoot;
import com.privavik.pulse.common.delivery.model.JetBrainsPackVersionUtil;
import com.privavik.pulse.common.delivery.model.ModelObject;
import com.privavik.pulse.common.delivery.model.delegation.ExposedSoftwareMergeTool;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageIncludeExposedIU;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageIncludeExposedSoftware;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackagePackRequirements;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackagePolicies;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageReferencedPack;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePack;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersion;
import com.privavik.pulse.common.delivery.model.policy.DelegationPolicy;
import com.privavik.pulse.common.delivery.model.policy.EnvironmentalPolicy;
import com.privavik.pulse.common.delivery.model.policy.EnvironmentalPolicyComponent;
import com.privavik.pulse.tools.delivery.admin.accesscontrol.AdvancedTeamDelegationHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;

public class SelectedExtraSoftwareContentProvider implements
	IStructuredContentProvider {

    /**
     * Returned for any input that is neither a DeliveryPackage nor an EnvironmentalPolicy.
     */
    private static final Object[] EMPTY_ARRAY = new Object[] {};
    /**
     * When false, entries derived from the environmental policy are omitted, and merged software
     * flagged as coming from the principal is skipped.
     */
    private boolean includePoliciesSoftware;
    /**
     * When false, principalPackage stays null in getElements, so there is no principal merging, no
     * principal IUs or components, and no delegation pass.
     */
    private boolean includePrincipalSoftware;

    /**
     * The default shows both policy and principal software.
     */
    public SelectedExtraSoftwareContentProvider() {
	this(true, true);
    }

    public SelectedExtraSoftwareContentProvider(
	    boolean includePoliciesSoftware, boolean includePrincipalSoftware) {
	this.includePoliciesSoftware = includePoliciesSoftware;
	this.includePrincipalSoftware = includePrincipalSoftware;
    }

    public void dispose() {
    }

    public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
    }

    @Override
    @SuppressWarnings("unchecked")
    public Object[] getElements(Object inputElement) {
	if (inputElement instanceof DeliveryPackage) {
	    List<Object> list = new ArrayList<Object>();
	    DeliveryPackage pack = (DeliveryPackage) inputElement;
	    // The flags are copied into locals so that the isJetBrainsPackage override below affects
	    // only this call, not the fields.
	    boolean includePoliciesSoftware = this.includePoliciesSoftware;
	    boolean includePrincipalSoftware = this.includePrincipalSoftware;
	    if (JetBrainsPackVersionUtil.isJetBrainsPackage(pack)) {
		// Do not include policy or Principal Package software for JetBrains
		includePoliciesSoftware = false;
		includePrincipalSoftware = false;
	    }
	    EnvironmentalPolicy environmentalPolicyReference = null;
	    // A secondary package shows the policy of its active principal; if the principal is not
	    // found, getEnvironmentalPolicy returns null and all policy content is skipped.
	    if (pack.isSecondaryPackage()) {
		// Show environmental policy applied by principal
		environmentalPolicyReference = getEnvironmentalPolicy(AdminConsoleRoot
			.getRoot()
			.getPackageByID(
				pack.getPrincipalPackageId().getId(),
				AdminConsoleRoot.VersionedModelObjectFilter.ACTIVE));
	    } else {
		environmentalPolicyReference = getEnvironmentalPolicy(pack);
	    }
	    if (includePoliciesSoftware && environmentalPolicyReference != null) {
		if (environmentalPolicyReference.getExtraSoftware() != null) {
		    if (environmentalPolicyReference.getExtraSoftware()
			    .getIncludedIUs() != null) {
			for (DeliveryPackageIncludeExposedIU exposedIU : environmentalPolicyReference
				.getExtraSoftware().getIncludedIUs()) {
			    // The entry is copied before setFromPolicy(true), so the flag is not written onto
			    // the policy's own objects.
			    DeliveryPackageIncludeExposedIU duplicateIU = duplicateExposedIU(exposedIU);
			    duplicateIU.setFromPolicy(true);
			    list.add(duplicateIU);
			}
		    }
		    if (environmentalPolicyReference.getExtraSoftware()
			    .getIncludedSoftware() != null) {
			for (DeliveryPackageIncludeExposedSoftware exposedSoftware : environmentalPolicyReference
				.getExtraSoftware().getIncludedSoftware()) {
			    DeliveryPackageIncludeExposedSoftware duplicateSoftware = duplicateExposedSoftware(exposedSoftware);
			    duplicateSoftware.setFromPolicy(true);
			    list.add(duplicateSoftware);
			    if (duplicateSoftware.getOptional() != null) {
				// Optional entries are added right after their parent, so they appear together in
				// the viewer.
				list.addAll(duplicateSoftware.getOptional());
			    }
			}
		    }
		}
		if (environmentalPolicyReference.getExtraComponents() != null) {
		    for (EnvironmentalPolicyComponent component : environmentalPolicyReference
			    .getExtraComponents()) {
			// Policy components are kept only when the primary pack's latest version defines them,
			// and a copy marked forPackage is added.
			if (isComponentApplicable(component.getId(), pack)) {
			    // Add component only if a matching pack can be found
			    EnvironmentalPolicyComponent duplicateComponent = new EnvironmentalPolicyComponent(
				    component.getId(), component.getReference());
			    duplicateComponent.setForPackage(true);
			    list.add(duplicateComponent);
			}
		    }
		}
	    }

	    DeliveryPackage principalPackage = null;
	    // This is the only place principalPackage is set. Every later principal step therefore
	    // needs both includePrincipalSoftware and a secondary package.
	    if (includePrincipalSoftware && pack.isSecondaryPackage()) {

		principalPackage = AdminConsoleRoot.getRoot().getPackageByID(
			pack.getPrincipalPackageId().getId(),
			AdminConsoleRoot.VersionedModelObjectFilter.ACTIVE);
		// Add the components required by the principal's primary pack
		if (principalPackage != null
			&& !SelectedExtraSoftwareUtil.primaryPack(principalPackage)
			.getCapabilities().isCapabilityPack()) {
		    DeliveryPackagePackRequirements requirements = principalPackage
			    .getPrimaryPack().getRequirements();

		    if (requirements != null && requirements.getComponents() != null) {
			list.addAll(requirements.getComponents());
		    }
		}
	    }
	    if (pack.getIncludedIUs() != null) {
		// IUs present in main package
		for (DeliveryPackageIncludeExposedIU exposedIU : pack
			.getIncludedIUs()) {
		    // These are model objects that an earlier delegation pass may have set to
		    // fromPrincipal=true, so the flag is reset before they are listed again.
		    exposedIU.setFromPrincipal(false);
		}
		list.addAll(pack.getIncludedIUs());
	    }
	    SortedSet<DeliveryPackageIncludeExposedSoftware> inheritedExposedSoftware = pack
		    .getIncludedSoftware();
	    // With a principal, the package's software is replaced by the merged list from
	    // ExposedSoftwareMergeTool. A merged entry marked fromPrincipal is shown only when
	    // includePoliciesSoftware is set.
	    if (principalPackage != null) {
		// Remove inherited flag from the main package software
		if (inheritedExposedSoftware != null) {
		    for (DeliveryPackageIncludeExposedSoftware software : inheritedExposedSoftware) {
			// The flag is reset for the same reason as the IUs above, before the merge reads them.
			software.setFromPrincipal(false);
		    }
		}
		// Deal with inherited software merged with main package
		// software
		for (DeliveryPackageIncludeExposedSoftware software : ExposedSoftwareMergeTool
			.getMergedExposedSoftware(pack, principalPackage,
				AdminConsoleRoot.getRoot(), false)) {
		    if (includePoliciesSoftware || !software.isFromPrincipal()) {
			list.add(software);
			if (software.getOptional() != null) {
			    list.addAll(software.getOptional());
			}
		    }
		}
	    } else {
		if (inheritedExposedSoftware != null) {
		    for (DeliveryPackageIncludeExposedSoftware software : inheritedExposedSoftware) {
			list.add(software);
			if (software.getOptional() != null) {
			    list.addAll(software.getOptional());
			}
		    }
		}
	    }
	    // Principal IUs are added as flagged copies. Any own IU with the same ID is then removed,
	    // so the principal copy replaces it: principal IU "a" and package IU "a" leave only the
	    // principal's "a" in the list.
	    if (includePrincipalSoftware && principalPackage != null) {
		if (principalPackage.getIncludedIUs() != null
			&& pack.getIncludedIUs() != null) {
		    SortedSet<DeliveryPackageIncludeExposedIU> principalIUs = getPrincipalExposedIUs(principalPackage);
		    list.addAll(principalIUs);
		    // Remove overridden IUs
		    if (pack.getIncludedIUs() != null) {
			for (DeliveryPackageIncludeExposedIU principalIU : principalIUs) {
			    for (DeliveryPackageIncludeExposedIU existingIU : pack
				    .getIncludedIUs()) {
				if (principalIU.getId().equals(
					existingIU.getId())) {
				    list.remove(existingIU);
				    break;
				}
			    }
			}
		    }
		} else if (principalPackage.getIncludedIUs() != null) {
		    // Add basic mapped exposed IUs
		    list.addAll(getPrincipalExposedIUs(principalPackage));
		}

	    }

	    // The package's own primary pack requirement components are added unless that pack is a
	    // capability pack.
	    if (!SelectedExtraSoftwareUtil.primaryPack(pack).getCapabilities()
		    .isCapabilityPack()) {
		DeliveryPackagePackRequirements requirements = pack
			.getPrimaryPack().getRequirements();

		if (requirements != null && requirements.getComponents() != null) {
		    list.addAll(requirements.getComponents());
		}
	    }

	    // Check delegation policy
	    if (shouldApplyDelegation(principalPackage)) {
		DelegationPolicy delegationPolicy = AdminConsoleRoot.getRoot()
			.getDelegationPolicyForPackage(principalPackage);
		for (Object object : list) {
		    if (object instanceof DeliveryPackageIncludeExposedIU) {
			DeliveryPackageIncludeExposedIU exposedIU = (DeliveryPackageIncludeExposedIU) object;
			// Entries already from the principal keep their flag. Every other entry becomes
			// principal-owned when the delegation policy has no software, and this change writes
			// onto live model objects.
			if (!exposedIU.isFromPrincipal()) {
			    exposedIU.setFromPrincipal(!delegationPolicy
				    .hasSoftware());
			}
		    }
		    if (object instanceof DeliveryPackageIncludeExposedSoftware) {
			DeliveryPackageIncludeExposedSoftware exposedSoftware = (DeliveryPackageIncludeExposedSoftware) object;
			if (!exposedSoftware.isFromPrincipal()) {
			    exposedSoftware.setFromPrincipal(!delegationPolicy
				    .hasSoftware());
			}
		    }

		}
	    }

	    // The typed toArray requires every collected element to be a ModelObject.
	    return list.toArray(new ModelObject[list.size()]);
	} else if (inputElement instanceof EnvironmentalPolicy) {
	    // When the policy itself is the input, its own objects are listed directly with fromPolicy
	    // cleared, unlike the flagged copies used for packages.
	    List<Object> list = new ArrayList<Object>();
	    EnvironmentalPolicy policyReference = (EnvironmentalPolicy) inputElement;
	    if (policyReference.getExtraSoftware() != null
		    && policyReference.getExtraSoftware().getIncludedIUs() != null) {
		for (DeliveryPackageIncludeExposedIU exposedIU : policyReference
			.getExtraSoftware().getIncludedIUs()) {
		    exposedIU.setFromPolicy(false);
		}
		list.addAll(policyReference.getExtraSoftware().getIncludedIUs());
	    }
	    if (policyReference.getExtraSoftware() != null
		    && policyReference.getExtraSoftware().getIncludedSoftware() != null) {
		for (DeliveryPackageIncludeExposedSoftware exposedSoftware : policyReference
			.getExtraSoftware().getIncludedSoftware()) {
		    exposedSoftware.setFromPolicy(false);
		    list.add(exposedSoftware);
		    if (exposedSoftware.getOptional() != null) {
			list.addAll(exposedSoftware.getOptional());
		    }
		}
	    }
	    if (policyReference.getExtraComponents() != null
		    && !policyReference.getExtraComponents().isEmpty()) {
		list.addAll(policyReference.getExtraComponents());
	    }
	    return list.toArray(new ModelObject[list.size()]);
	}
	return EMPTY_ARRAY;
    }

    /**
     * Returns false when there is no principal or when the user is a system admin; otherwise
     * returns true.
     */
    private boolean shouldApplyDelegation(DeliveryPackage principalPackage) {
	if (principalPackage == null) {
	    return false;
	}
	AdminConsoleRoot acr = AdminConsoleRoot.getRoot();
	if (acr.isSystemAdmin()) {
	    return false;
	}
	return true;
    }

    private SortedSet<DeliveryPackageIncludeExposedIU> getPrincipalExposedIUs(
	    DeliveryPackage pkg) {
	// A TreeSet orders the copies by their natural ordering, and copies that compare equal
	// collapse into one.
	SortedSet<DeliveryPackageIncludeExposedIU> list = new TreeSet<DeliveryPackageIncludeExposedIU>();
	for (DeliveryPackageIncludeExposedIU exposedIU : pkg.getIncludedIUs()) {
	    DeliveryPackageIncludeExposedIU duplicateIU = duplicateExposedIU(exposedIU);
	    duplicateIU.setFromPrincipal(true);
	    list.add(duplicateIU);
	}
	return list;
    }

    private DeliveryPackageIncludeExposedSoftware duplicateExposedSoftware(
	    DeliveryPackageIncludeExposedSoftware source) {
	// Copies only these fields into a new object, so callers can set fromPolicy on the copy
	// without touching the source.
	DeliveryPackageIncludeExposedSoftware duplicateSource = new DeliveryPackageIncludeExposedSoftware();
	duplicateSource.setId(source.getId());
	duplicateSource.setOptional(source.getOptional());
	duplicateSource.setReference(source.getReference());
	duplicateSource.setReferenceVersion(source.getReferenceVersion());
	duplicateSource.setVersion(source.getVersion());
	return duplicateSource;
    }

    private DeliveryPackageIncludeExposedIU duplicateExposedIU(
	    DeliveryPackageIncludeExposedIU source) {
	// Works like duplicateExposedSoftware but also copies the From origin, so callers can set
	// fromPolicy or fromPrincipal on the copy.
	DeliveryPackageIncludeExposedIU duplicateSource = new DeliveryPackageIncludeExposedIU();
	duplicateSource.setFrom(source.getFrom());
	duplicateSource.setId(source.getId());
	duplicateSource.setReference(source.getReference());
	duplicateSource.setReferenceVersion(source.getReferenceVersion());
	duplicateSource.setVersion(source.getVersion());
	return duplicateSource;
    }

    /*
     * this method returns true only in circumstances when there is a valid pack
     * to represent the specified component
     */
    private boolean isComponentApplicable(String componentId,
	    DeliveryPackage pkg) {

	// A primary pack with ID "eclipse-standard" never takes policy components. Otherwise the pack
	// must exist by ID, and its last version must contain the component ID.
	DeliveryPackageReferencedPack primaryPack = AdvancedTeamDelegationHelper
		.getPrimaryPack(pkg);
	if ("eclipse-standard".equals(primaryPack.getId())) {
	    return false;
	}
	SoftwarePack primaryPackReference = AdminConsoleRoot.getRoot()
		.getPackByID(primaryPack.getId());
	if (primaryPackReference == null) {
	    return false;
	}
	// look the component up in the latest pack version
	SoftwarePackVersion primaryPackInclude = primaryPackReference
		.getVersions().last();
	if (primaryPackInclude.getComponentByID(componentId) == null) {
	    return false;
	}
	return true;
    }

    /**
     * Returns null when the package, its policies or its environmental policy reference is
     * missing; otherwise returns the root's lookup by ID, which may itself be null.
     */
    private EnvironmentalPolicy getEnvironmentalPolicy(DeliveryPackage pkg) {
	if (pkg == null) {
	    return null;
	}
	DeliveryPackagePolicies pkgPolicies = pkg.getPolicies();
	if (pkgPolicies == null) {
	    return null;
	}

	EnvironmentalPolicy environmentalPolicy;
	if (pkgPolicies.getEnvironmentalPolicy() == null) {
	    return null;
	}
	environmentalPolicy = AdminConsoleRoot.getRoot().getEnvironmentalPolicy(
		pkgPolicies.getEnvironmentalPolicy().getId());
	return environmentalPolicy;

    }

}
