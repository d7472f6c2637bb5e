/*
 * Supplies the rows of a JFace tree that shows what software a delivery package, or an
 * environmental policy, exposes. inputChanged stores the package (a secondary package is replaced
 * by its principal). getElements then builds the roots: the primary pack version or a merged
 * MyEclipse component node, the extra-software packs at versions chosen from the package's
 * requirements, and the latest third-party library versions. getChildren expands each node type.
 * Exposed software is hidden when getInstallableRootFor finds no matching installable root for the
 * package's primary, secondary and eclipse-discovery versions. currentEclipseVersion is cleared on
 * each input change and filled by getElements or getRestrictedEclipseVersion before those root
 * lookups use it.
 */
package com.privavik.pulse.tools.delivery.admin.pages.deliverypackage;

import com.privavik.pulse.client.metavc.model.AdminConsoleRoot;
import com.privavik.pulse.common.delivery.model.ExposedCategory;
import com.privavik.pulse.common.delivery.model.IDValue;
import com.privavik.pulse.common.delivery.model.JetBrainsPackVersionUtil;
import com.privavik.pulse.common.delivery.model.MyEclipsePackVersionUtil;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackagePackVersions;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageReferencedPack;
import com.privavik.pulse.common.delivery.model.pack.ExposedSoftware;
import com.privavik.pulse.common.delivery.model.pack.ExposedSoftwareReference;
import com.privavik.pulse.common.delivery.model.pack.InstallableRoot;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePack;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackDependency;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackKind;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersion;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersionBranding;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersionComponent;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersionComponentCategory;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersionComponents;
import com.privavik.pulse.common.delivery.model.policy.EnvironmentalPolicy;
import com.privavik.pulse.common.delivery.model.thirdparty.ThirdPartyLibrary;
import com.privavik.pulse.common.delivery.model.thirdparty.ThirdPartyLibraryVersion;
import com.privavik.pulse.common.delivery.model.thirdparty.ThirdPartyLibraryVersionMode;
import com.privavik.pulse.tools.delivery.admin.accesscontrol.AdvancedTeamDelegationHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.osgi.service.resolver.VersionRange;
import org.osgi.framework.Version;

public class ExposedIUsContentProvider implements ITreeContentProvider {
	/**
	 * Principal package for the current input, or null; when null, primaryPack and
	 * determineBestVersionOf return null and isBound returns false.
	 */
	protected DeliveryPackage deliveryPackage;
	/**
	 * Version of the "eclipse-discovery" pack used when checking installable roots; set in
	 * getElements or lazily by getRestrictedEclipseVersion.
	 */
	protected SoftwarePackVersion currentEclipseVersion;
	/**
	 * When true, ExposedSoftware nodes expand into the optional requirements of their installable
	 * root.
	 */
	private boolean showOptionalExposedSoftware;
	/**
	 * Merged MyEclipse component node built for an EnvironmentalPolicy input; inputChanged does
	 * not clear it, and getParent returns it for components.
	 */
	private EnvironmentalPolicyMyeclipseComponentsVisualization components;
	/**
	 * Static, so one placeholder is shared by every instance and built at most once, when no
	 * "eclipse-discovery" pack exists.
	 */
	private static SoftwarePackVersion placeholderEclipse;
	
	public ExposedIUsContentProvider(boolean showOptionalExposedSoftware) {
		this.showOptionalExposedSoftware = showOptionalExposedSoftware;
	}

	/**
	 * Holds no resources of its own, so nothing is released.
	 */
	public void dispose() {
	}

	/**
	 * A secondary package is swapped for its principal package looked up by id among active model
	 * objects, so later lookups of primary and secondary packs start from the principal.
	 */
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		if(newInput instanceof DeliveryPackage) {
			DeliveryPackage dp = (DeliveryPackage) newInput;
			if(dp.isSecondaryPackage()) {
				deliveryPackage = AdminConsoleRoot.getRoot().getPackageByID(dp.getPrincipalPackageId().getId(), AdminConsoleRoot.VersionedModelObjectFilter.ACTIVE);
			} else {
				deliveryPackage = dp;
			}
		} else {
			deliveryPackage = null;
		}
		// Cleared so the eclipse version is chosen again for the new package.
		currentEclipseVersion = null;
	}

	@Override
	public Object[] getElements(Object inputElement) {
		// A null input yields an empty tree.
		if(inputElement == null)
			return new Object[0];
		
		AdminConsoleRoot root = AdminConsoleRoot.getRoot();
		List<Object> packs = new ArrayList<Object>();
		// With a package, the only primary root is the selected primary pack version, and only if
		// it has a non-empty component list and is not a capability pack.
		if(deliveryPackage != null) {
			SoftwarePackVersion spv = primaryPack();
			if(spv != null &&
			   spv.getComponents() != null && 
			   spv.getComponents().getComponents() != null && 
			   !spv.getComponents().getComponents().isEmpty() && !spv.getCapabilities().isCapabilityPack()) {
				packs.add(spv);
			}
		} else if (inputElement instanceof EnvironmentalPolicy) {
			// Every MyEclipse-family version with components is merged into one node; branding
			// comes from the first match, then any version whose id contains "pro" replaces it, so
			// the last such version wins.
			for (SoftwarePack pack : root.getPacks()) {
				for (SoftwarePackVersion spv : pack.getVersions()) {
					if (spv != null && spv.getComponents() != null
							&& spv.getComponents().getComponents() != null
							&& !spv.getComponents().getComponents().isEmpty()
							&& !spv.getCapabilities().isCapabilityPack()
							&& "myeclipse".equals(spv.getFamily())) { //$NON-NLS-1$
						if (components == null) {
							components = new EnvironmentalPolicyMyeclipseComponentsVisualization();
							components.setBranding(spv.getBranding());
						}
						if(spv.getId().contains("pro")) { //$NON-NLS-1$
							components.setBranding(spv.getBranding());
						}
						
						components.getComponents().addAll(
								spv.getComponents().getComponents());
					}
				}
			}
			if (components != null) {
				packs.add(components);
			}
		}
		
		// On-demand is judged from the latest version of the primary pack reference, not from the
		// version primaryPack selects.
		boolean forOnDemand = deliveryPackage != null && isOnDemand(AdvancedTeamDelegationHelper.getPrimaryPackReference(deliveryPackage).getLatestVersion());
		boolean forJetBrains = deliveryPackage != null && JetBrainsPackVersionUtil.isJetBrainsPackage(deliveryPackage);
		// Each extra-software pack is shown at its best version; without a package the best
		// version is null and the latest is used, while with a package a null result hides the
		// pack.
		for (SoftwarePack pack : root.getPacksByKind(SoftwarePackKind.EXTRA_SOFTWARE)) {
			SoftwarePackVersion spv = determineBestVersionOf(pack);
			if(spv == null) {
				if(deliveryPackage != null)
					continue;
			
				// pick latest version of the pack
				spv = pack.getLatestVersion();
			}
			// The eclipse version is recorded before the on-demand or JetBrains skip, so
			// getInstallableRootFor still has it when the pack itself is not listed.
			if(pack.getId().equals("eclipse-discovery")) { //$NON-NLS-1$
				currentEclipseVersion = spv;
				if(forOnDemand || forJetBrains)
					continue;
			}
			
			// The JetBrains pack is listed only for JetBrains packages, and every other extra pack
			// only for non-JetBrains ones.
			if (forJetBrains && !appliesToJetBrains(pack))
				continue;
			if (!forJetBrains && appliesToJetBrains(pack))
				continue;
			
			// Versions that expose nothing would be empty nodes, so they are dropped.
			if(spv.getExposed() == null || spv.getExposed().isEmpty())
				continue;
			
			packs.add(spv);
		}
		
		if(forOnDemand) {
			// For on-demand packages the eclipse-discovery entry comes from this lookup instead of
			// the version skipped above.
			packs.add(AdminConsoleRoot.getRoot().getRawOrSimulatedPackByID("eclipse-discovery")); //$NON-NLS-1$
		}

		for (ThirdPartyLibrary pack : root.getThirdPartyLibraries()) {
			// Only the last version of each library is considered; JETBRAINS-mode libraries appear
			// only for JetBrains packages, all others only for non-JetBrains ones.
			ThirdPartyLibraryVersion dpv = pack.getVersions().last();
			if(dpv.getExposed() == null || dpv.getExposed().isEmpty())
				continue;
			if (ThirdPartyLibraryVersionMode.JETBRAINS.equals(dpv.getMode())) {
				if (forJetBrains)
					packs.add(dpv);
			} else if (!forJetBrains)
				packs.add(dpv);
		}
		
		return packs.toArray();
	}

	/**
	 * Only the pack with id "jetbrains-popular-pack" counts as JetBrains-specific.
	 */
	private boolean appliesToJetBrains(SoftwarePack pack) {
		return "jetbrains-popular-pack".equals(pack.getId());
	}

	/**
	 * Resolves the eclipse version once and caches it. Without a package, determineBestVersionOf
	 * returns null, so the field stays null and is resolved again on the next call.
	 */
	public SoftwarePackVersion getRestrictedEclipseVersion() {
		if(currentEclipseVersion == null) {
			SoftwarePack eclipsePack = AdminConsoleRoot.getRoot().getPackByID("eclipse-discovery"); //$NON-NLS-1$
			if(eclipsePack != null) {
				currentEclipseVersion = determineBestVersionOf(eclipsePack);
			} else {
				// The placeholder lets root lookups run against an "eclipse-discovery" id with
				// version 1.0.0.notavailable when the pack is absent from the model.
				if(placeholderEclipse == null) {
					placeholderEclipse = new SoftwarePackVersion();
					placeholderEclipse.setId("eclipse-discovery"); //$NON-NLS-1$
					placeholderEclipse.setVersion(new Version("1.0.0.notavailable")); //$NON-NLS-1$
					SoftwarePackVersionBranding branding = new SoftwarePackVersionBranding();
					branding.setTitle("Eclipse Discovery"); //$NON-NLS-1$
					branding.setVersion("1.0.0 Not Available in System"); //$NON-NLS-1$
					placeholderEclipse.setBranding(branding);
				}
				currentEclipseVersion = placeholderEclipse;
			}
		}
		return currentEclipseVersion;
	}

	/**
	 * A pack is bound when the selected primary version lists it as a requirement, or, for
	 * packages that are not on demand, when it is one of the package's secondary packs.
	 */
	protected boolean isBound(String packId) {
		if(deliveryPackage == null)
			return false;
		
		SoftwarePackVersion spv = primaryPack();
		if(spv.getRequirements() != null && spv.getRequirements().getPacks() != null) {
			for (SoftwarePackDependency sr : spv.getRequirements().getPacks()) {
				if(sr.getId().equals(packId)) {
					return true;
				}
			}
		}
		
		SortedSet<DeliveryPackageReferencedPack> secondary = AdvancedTeamDelegationHelper.getSecondaryPacks(deliveryPackage);

		if(secondary != null && !isOnDemand(spv)) {
			for (DeliveryPackageReferencedPack dspr : secondary) {
				if(dspr.getId().equals(packId))
					return true;
			}
		}

		return false;
	}
	
	/**
	 * On-demand is decided only by the binding details id being "on.demand"; every getter in the
	 * chain must return non-null.
	 */
	protected boolean isOnDemand(SoftwarePackVersion spv) {
		return spv.getBindings().getDetails().getId().equals("on.demand"); //$NON-NLS-1$
	}

	/**
	 * Starts with the version range of the primary version's requirement on this pack. A bound
	 * secondary reference to the same pack with a non-empty version set narrows the range to
	 * exactly its last entry. For example, a last entry of "2.0.0" gives [2.0.0, 2.0.0]. With no
	 * range at all, the pack's last version is returned.
	 */
	protected SoftwarePackVersion determineBestVersionOf(SoftwarePack pack) {
		if (deliveryPackage == null) {
			return null;
		}
		SoftwarePackVersion spv = primaryPack();
		VersionRange range = null;
		if (spv.getRequirements() != null && spv.getRequirements().getPacks() != null) {
			for (SoftwarePackDependency sr : spv.getRequirements().getPacks()) {
				if (sr.getId().equals(pack.getId())) {
					range = sr.getRange();
					break;
				}
			}
		}
		
		SortedSet<DeliveryPackageReferencedPack> secondary = AdvancedTeamDelegationHelper.getSecondaryPacks(deliveryPackage);

		if(secondary != null) {
			for (DeliveryPackageReferencedPack dspr : secondary) {
				if(!isBound(dspr.getId()))
					continue;
				if(dspr.getId().equals(pack.getId())) {
					DeliveryPackagePackVersions versions = dspr.getVersions();
					if(versions != null && versions.getVersions() != null && !versions.getVersions().isEmpty()) {
						Version latestFromReferenced = new Version(versions.getVersions().last().getId());
						range = new VersionRange(latestFromReferenced, true, latestFromReferenced, true);
						break;
					}
				}
			}
		}

		if(range == null) {
			return pack.getVersions().last();
		}

		return AdminConsoleRoot.getRoot().getPackVersion(pack.getId(), range);
	}
	/**
	 * Picks the pack version equal to the package's chosen primary version; without a usable
	 * choice, the pack's last version is returned.
	 */
	private SoftwarePackVersion primaryPack() {
		if(deliveryPackage == null)
			return null;
		
		SoftwarePackVersion selectedVersion = null;
		SoftwarePack pack = AdvancedTeamDelegationHelper.getPrimaryPackReference(deliveryPackage);
		for (SoftwarePackVersion version : pack.getVersions()) {
			
			DeliveryPackagePackVersions vers = AdvancedTeamDelegationHelper.getPrimaryPack(deliveryPackage).getVersions();
			if(vers == null || vers.getVersions() == null || vers.getVersions().isEmpty()) {
				// do not match against specific version, just pick latest (that means the DP points to latest)
				continue;
			}
			
			// see if we chose this version for the pack
			IDValue last = vers.getVersions().first();
			if(last.getId() == null)
				continue;
			
			if(Version.parseVersion(last.getId()).equals(version.getVersion())) {
				selectedVersion = version;
				break;
			}
		}
		if(selectedVersion == null) {
			// if we can not determine the specific version, pick the latest
			selectedVersion = pack.getVersions().last();
		}
	
		return selectedVersion;
	}
	
	@Override
	public Object[] getChildren(Object parentElement) {
		if(parentElement instanceof SoftwarePack) {
			SoftwarePack pack = (SoftwarePack) parentElement;
			Set<String> secondaryCapabilities = new HashSet<String>();
			// The version ids of the first secondary referenced pack act as the capability set
			// that filters the pack's exposed categories.
			SortedSet<DeliveryPackageReferencedPack> referencedPacks = AdvancedTeamDelegationHelper.getSecondaryPacks(deliveryPackage);
			DeliveryPackageReferencedPack refPack = referencedPacks.first();
			DeliveryPackagePackVersions versions = refPack.getVersions();
			if (versions != null) {
				SortedSet<IDValue> ids = versions.getVersions();
				for (IDValue idValue : ids) {
					secondaryCapabilities.add(idValue.getId());
				}
			}
			return pack.getApplicableExposedCategories(secondaryCapabilities).toArray();
		} else if(parentElement instanceof SoftwarePackVersion) {
			SoftwarePackVersion version = (SoftwarePackVersion) parentElement;
			// For a non-JetBrains package, the primary pack shows its component categories, or its
			// raw components when it has none, and a bound pack shows its own exposed items. Every
			// other case, including a primary version without components, falls back to all
			// exposed categories of the pack found by id.
			if(deliveryPackage != null && !JetBrainsPackVersionUtil.isJetBrainsPackage(deliveryPackage)) {
				if(version.getId().equals(AdvancedTeamDelegationHelper.getPrimaryPack(deliveryPackage).getId())) {
					if(version.getComponents() != null) {
						if(version.getComponentCategories() != null && !version.getComponentCategories().isEmpty()) {
							return version.getComponentCategories().toArray();
						} else {
							return version.getComponents().getComponents().toArray();
						}
					}
				} else if(isBound(version.getId())) {
					return version.getExposed().toArray();
				}
			}
			return AdminConsoleRoot.getRoot().getPackByID(version.getId()).getAllExposedCategories().toArray();
		} else if(parentElement instanceof SoftwarePackVersionComponentCategory) {
			// Each category entry is matched by id against the parent version's components, in the
			// category's order. Unified MyEclipse versions keep only components licensed for the
			// current package.
			SoftwarePackVersionComponentCategory cat = (SoftwarePackVersionComponentCategory) parentElement;
			SoftwarePackVersion packVersion = cat.getParent();
			SoftwarePackVersionComponents components = packVersion.getComponents();
			List<Object> output = new ArrayList<Object>(cat.getComponents().size());
			for (IDValue component : (SortedSet<IDValue>)  cat.getComponents()) {
				for (SoftwarePackVersionComponent candidate : components.getComponents()) {
					if(candidate.getId().equals(component.getId())) {
						if(MyEclipsePackVersionUtil.isUnified(packVersion)) {
							if(MyEclipsePackVersionUtil.isComponentLicensedFor(candidate, deliveryPackage))
								output.add(candidate);
						} else {
							output.add(candidate);
						}
					}
				}
			}
			return output.toArray();
		} else if(parentElement instanceof ThirdPartyLibraryVersion) {
			return ((ThirdPartyLibraryVersion) parentElement).getExposed().toArray();
		} else if(parentElement instanceof ExposedCategory) {
			ExposedCategory category = (ExposedCategory) parentElement;
			// IUs are listed before software. A category with neither falls through to the empty
			// array at the end.
			boolean hasIUs = category.getExposedIUs() != null && !category.getExposedIUs().isEmpty();
			boolean hasSoftware = category.getExposedSoftware() != null && !category.getExposedSoftware().isEmpty();
			if(hasIUs && hasSoftware) {
				List<Object> output = new ArrayList<Object>();
				output.addAll(((ExposedCategory) parentElement).getExposedIUs());
				output.addAll(populateExposedSoftware(category));
				return output.toArray();
			} else if(hasIUs) {
				return ((ExposedCategory) parentElement).getExposedIUs().toArray();
			} else if(hasSoftware) {
				return populateExposedSoftware(category).toArray();
			}
		} else if(parentElement instanceof ExposedSoftware) {
			ExposedSoftware software = (ExposedSoftware) parentElement;
		    // Optional requirements appear only when the flag is on and a root resolves for the
		    // current package.
		    if (showOptionalExposedSoftware && software.hasRootsWithOptionSoftware()) {
				InstallableRoot root = getInstallableRootFor(software);
				if(root != null && root.getOptionalRequirements() != null) {
					return root.getOptionalRequirements().toArray();
				}
			}
			return new Object[0];
		} else if (parentElement instanceof EnvironmentalPolicyMyeclipseComponentsVisualization) {
			return ((EnvironmentalPolicyMyeclipseComponentsVisualization) parentElement).getComponents().toArray();
		}
		return new Object[0];
	}

	/**
	 * Only references whose parent is a pack version are resolved; software with no installable
	 * root for the current package context is left out.
	 */
	private List<ExposedSoftware> populateExposedSoftware(ExposedCategory category) {
		List<ExposedSoftware> output = new ArrayList<ExposedSoftware>();
		for (ExposedSoftwareReference ref :  category.getExposedSoftware()) {
			Object parent = ref.getParent();
			if(parent instanceof SoftwarePackVersion) {
				SoftwarePackVersion sp = (SoftwarePackVersion) parent;
				ExposedSoftware software = sp.getExposedSoftwareByReference(ref);
				if(software != null && getInstallableRootFor(software) != null) {
					output.add(software);
				}
			}
		}
		return output;
	}

	/**
	 * Without a package, the last installable root is returned.
	 */
	private InstallableRoot getInstallableRootFor(ExposedSoftware software) {
		if(deliveryPackage == null)
			return software.getInstallableRoots().last();
		
		SoftwarePack restrictedToPack = AdvancedTeamDelegationHelper.getPrimaryPackReference(deliveryPackage);
		// For on-demand packages, each referenced version found in the model must contain the
		// software; versions not found are skipped, and one missing match returns null.
		if(restrictedToPack != null && isOnDemand(restrictedToPack.getLatestVersion())) {
			// on demand: the software must be available in every referenced version of the secondary pack
			DeliveryPackageReferencedPack ref =
					AdvancedTeamDelegationHelper.getSecondaryPacks(deliveryPackage).last();
			DeliveryPackagePackVersions versions = ref.getVersions();
			if(versions != null)
			for (IDValue version : versions.getVersions()) {
				Version v = Version.parseVersion(version.getId());
				SoftwarePackVersion secondaryRestriction = AdminConsoleRoot.getRoot().
						getPackVersion(ref.getId(), new VersionRange(v, true, v, true));
				if(secondaryRestriction == null)
					continue;
				InstallableRoot[] containedIn = software.getInstallableRootFor(secondaryRestriction.getId(), 
						secondaryRestriction.getVersion(), 
						secondaryRestriction.getFamily());
				if(containedIn != null && containedIn.length > 0) {
					continue;
				} else {
					return null;
				}
			}
			return software.getInstallableRoots().last();
		} else if(restrictedToPack != null && JetBrainsPackVersionUtil.isJetBrainsPackage(deliveryPackage)) {
			DeliveryPackageReferencedPack ref =
					deliveryPackage.getSecondaryPacks().last();
			
			SoftwarePackVersion spv = AdminConsoleRoot.getRoot().
					getPackVersion(
							ref.getId(), 
							new VersionRange(Version.parseVersion(ref.getVersions().getVersions().last().getId()), true,  
									Version.parseVersion(ref.getVersions().getVersions().last().getId()), true));
			if(spv != null) {
				InstallableRoot[] containedIn = software.getInstallableRootFor(
					spv.getId(), 
					spv.getVersion(), 
					spv.getFamily(),
					ref.getRequirements().getComponents().last().getId());
				if(containedIn != null && containedIn.length == 0) {
					return null;
				} else if (containedIn != null && containedIn.length == 1) {
					return containedIn[0];
				} else if (containedIn == null) {
					return null;
				}
			}
		}
		// Primary and eclipse checks both apply: an empty match for either returns null, and a
		// single eclipse match overrides the primary's single match. For example, a primary match
		// [A] with eclipse match [A, B] returns A, while an eclipse match [B] returns B.
		InstallableRoot pvInstallableRoot = null;
		
		SoftwarePackVersion spv = primaryPack();
		if(spv != null) {
			InstallableRoot[] containedIn = software.getInstallableRootFor(
					spv.getId(), 
					spv.getVersion(), 
					spv.getFamily());
			if(containedIn != null && containedIn.length == 0)
				return null;
			if(containedIn != null && containedIn.length == 1)
				pvInstallableRoot = containedIn[0];
		}
		
		spv = getRestrictedEclipseVersion();
		if(spv != null) {
			InstallableRoot[] containedIn;
			containedIn = software.getInstallableRootFor(
					spv.getId(), 
					spv.getVersion(), 
					spv.getFamily());
			if(containedIn != null && containedIn.length == 0)
				return null;
			if(containedIn != null && containedIn.length == 1)
				return containedIn[0];
		}
		
		return pvInstallableRoot;
	}

	/**
	 * Only components under the merged MyEclipse node report a parent; null is returned for every
	 * other element.
	 */
	public Object getParent(Object element) {
		if (components != null && element instanceof SoftwarePackVersionComponent) {
			return components;
		}
		return null;
	}

	/**
	 * Container types report children without computing them, so expanding one can show nothing.
	 * ExposedSoftware repeats getChildren's check and also requires a non-empty optional
	 * requirement list.
	 */
	public boolean hasChildren(Object element) {
		if(element instanceof SoftwarePack) {
			return true;
		} else if(element instanceof SoftwarePackVersion) {
			return true;
		} else if(element instanceof ThirdPartyLibraryVersion) {
			return true;
		} else if(element instanceof ExposedCategory) {
			return true;
		} else if(element instanceof ExposedSoftware) {
			ExposedSoftware software = (ExposedSoftware) element;
			if (showOptionalExposedSoftware && software.hasRootsWithOptionSoftware()) {
				InstallableRoot root = getInstallableRootFor(software);
				if(root != null && root.getOptionalRequirements() != null && !root.getOptionalRequirements().isEmpty()) {
					return true;
				}
			}
			return false;
		} else if(element instanceof SoftwarePackVersionComponentCategory) {
			return true;
		} else if(element instanceof EnvironmentalPolicyMyeclipseComponentsVisualization) {
			return true;
		}
		return false;
	}
}
