/*
 * Builds, for each version of the delivery package's primary pack, a PackageResolutionVersion that
 * holds the repositories to resolve from and the root unit ids with their version ranges, and
 * stores these in the shared resolution in place of any earlier ones. determineRequirements drives
 * the steps in a fixed order for each version: pack sites, included units and software, the
 * runtime site, subclass roots, then removal of excluded roots. Problems never throw; each becomes
 * an ERROR status on the resolution and work goes on. getURIsForPackage is meant to run afterwards
 * and turns those errors into one CoreException when the resolution is not a success.
 */
package com.privavik.pulse.common.delivery.installer.resolve;

import com.privavik.pulse.common.delivery.installer.PackageActivityResult;
import com.privavik.pulse.common.delivery.model.ExposedSoftwareVersionHelper;
import com.privavik.pulse.common.delivery.model.IDValue;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageIncludeExposedIU;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageIncludeExposedSoftware;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageReferencedPack;
import com.privavik.pulse.common.delivery.model.pack.ExposedSoftware;
import com.privavik.pulse.common.delivery.model.pack.IPackageDependencyProvider;
import com.privavik.pulse.common.delivery.model.pack.InstallableRoot;
import com.privavik.pulse.common.delivery.model.pack.LocalUpdateSite;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersion;
import com.privavik.pulse.common.delivery.model.runtime.ServerRuntime;
import com.privavik.pulse.common.delivery.model.thirdparty.ThirdPartyLibraryVersion;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.osgi.service.resolver.VersionRange;
import org.osgi.framework.Version;

/**
 * Works out what a package needs, once per version of its primary pack: the sites of the packs it
 * references (each pack's own site and its local update sites) and of the runtime, and the root
 * units: the components its packs require, the units it includes and the installable roots of the
 * software it includes. Units that the server runtime excludes are left out. Problems are added
 * to the resolution's errors.
 */
public class PackageRequirementsService {

	protected final PackageResolution resolution;
	protected final IMirrorURIProvider mirror;
	protected final ServerRuntime runtime;

	public PackageRequirementsService(PackageResolution resolution, IMirrorURIProvider mirror, ServerRuntime runtime) {
		this.resolution = resolution;
		this.mirror = mirror;
		this.runtime = runtime;
	}

	public void determineRequirements(IProgressMonitor monitor) {
		DeliveryPackage pkg = resolution.getDeliveryPackage();
		IPackageDependencyProvider provider = resolution.getPackageDependencyProvider();
		List<SoftwarePackVersion> primaryVersions = resolve(pkg.getPrimaryPack(), provider, true);
		// The total is at least 1 so the monitor has work to report even when no primary version
		// resolved, e.g. 0 versions gives 1 unit, 3 versions give 3.
		SubMonitor progress = SubMonitor.convert(monitor, "Determining requirements", Math.max(1, primaryVersions.size())); //$NON-NLS-1$
		try {
			// No primary version is only recorded as an error; the loop below then does nothing,
			// so the cleared resolutions stay empty.
			if (primaryVersions.isEmpty()) {
				error("The primary pack of " + pkg.getId() + " has no version to resolve", null); //$NON-NLS-1$ //$NON-NLS-2$
			}
			// Earlier entries are dropped so a second run does not mix old and new versions.
			resolution.getResolutions().clear();
			for (SoftwarePackVersion primary : primaryVersions) {
				PackageResolutionVersion version = new PackageResolutionVersion(primary);
				addPack(version, primary, pkg.getPrimaryPack());
				if (pkg.getSecondaryPacks() != null) {
					for (DeliveryPackageReferencedPack secondary : pkg.getSecondaryPacks()) {
						for (SoftwarePackVersion packVersion : resolve(secondary, provider, false))
							addPack(version, packVersion, secondary);
					}
				}
				addIncluded(version, pkg, provider);
				// The runtime site is added for every version, whatever the pack references.
				addRuntime(version);
				// Runs after the included units so a subclass root replaces the range of the same
				// id, since a later put wins.
				addRoots(version, pkg, primary);
				// Runs last so excluded ids are removed whichever step added them, subclass roots
				// included.
				removeExcludedRoots(version);
				// The set orders by pack version; a version comparing equal to one already present
				// is not added.
				resolution.getResolutions().add(version);
				progress.worked(1);
			}
		} finally {
			// In finally so the monitor is completed even when a step throws.
			progress.done();
		}
	}

	/**
	 * Hook for subclasses that root the package differently.
	 */
	protected void addRoots(PackageResolutionVersion version, DeliveryPackage pkg, SoftwarePackVersion primary) {
	}

	/**
	 * The repositories of every resolved version.
	 *
	 * @throws CoreException when the requirements could not be determined
	 */
	public SortedSet<RepositoryURI> getURIsForPackage() throws CoreException {
		if (!resolution.isSuccess()) {
			MultiStatus status = new MultiStatus(PackageActivityResult.PLUGIN_ID, 0, "The requirements of the package could not be determined", null); //$NON-NLS-1$
			for (IStatus error : resolution.getErrors())
				status.add(error);
			throw new CoreException(status);
		}
		// Repositories shared by several versions are kept once, as the sorted set merges entries
		// that compare equal.
		SortedSet<RepositoryURI> result = new TreeSet<RepositoryURI>();
		for (PackageResolutionVersion version : resolution.getResolutions())
			result.addAll(version.getRepositories());
		return result;
	}

	/**
	 * With no versions listed, the pack is asked for with the empty range, which takes any version
	 * and yields at most one result; otherwise each listed version is asked for exactly, e.g.
	 * "1.2.0" becomes [1.2.0, 1.2.0]. A listed id that is not a valid OSGi version makes
	 * parseVersion throw IllegalArgumentException.
	 */
	private List<SoftwarePackVersion> resolve(DeliveryPackageReferencedPack reference, IPackageDependencyProvider provider, boolean primary) {
		List<SoftwarePackVersion> result = new ArrayList<SoftwarePackVersion>();
		if (reference == null)
			return result;
		SortedSet<IDValue> versions = reference.getVersions() == null ? null : reference.getVersions().getVersions();
		if (versions == null || versions.isEmpty()) {
			add(result, provider.getPackVersion(reference.getId(), VersionRange.emptyRange), reference, null);
		} else {
			for (IDValue value : versions) {
				Version v = Version.parseVersion(value.getId());
				add(result, provider.getPackVersion(reference.getId(), new VersionRange(v, true, v, true)), reference, v);
			}
		}
		return result;
	}

	/**
	 * A pack the provider cannot supply is reported, naming the version only when an exact one was
	 * asked for, and is left out of the result.
	 */
	private void add(List<SoftwarePackVersion> result, SoftwarePackVersion version, DeliveryPackageReferencedPack reference, Version v) {
		if (version == null)
			error("Pack " + reference.getId() + (v == null ? "" : " " + v) + " is not available", null); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		else
			result.add(version);
	}

	private void addPack(PackageResolutionVersion version, SoftwarePackVersion packVersion, DeliveryPackageReferencedPack reference) {
		try {
			// The first URISyntaxException skips the remaining local update sites of this pack,
			// but the required components below are still added as roots.
			addSite(version, mirror.getPackUriForResolutionAndBuild(packVersion), mirror.getPackUriForOnlineInstallsAndUpgrades(packVersion));
			if (packVersion.getLocalUpdateSites() != null) {
				for (LocalUpdateSite site : packVersion.getLocalUpdateSites())
					addSite(version, mirror.getPopularSoftwareUriForResolutionAndBuild(packVersion, site),
							mirror.getPopularSoftwareUriForOnlineInstallsAndUpgrades(packVersion, site));
			}
		} catch (URISyntaxException e) {
			error("Invalid site of pack " + packVersion.getId(), e); //$NON-NLS-1$
		}
		// Required components become roots that accept any version.
		if (reference.getRequirements() != null && reference.getRequirements().getComponents() != null) {
			for (IDValue component : reference.getRequirements().getComponents())
				version.getRoots().put(component.getId(), VersionRange.emptyRange);
		}
	}

	private void addIncluded(PackageResolutionVersion version, DeliveryPackage pkg, IPackageDependencyProvider provider) {
		if (pkg.getIncludedIUs() != null) {
			for (DeliveryPackageIncludeExposedIU iu : pkg.getIncludedIUs()) {
				// An included unit with version 0.0.0 accepts any version; any other version must
				// match exactly.
				version.getRoots().put(iu.getId(), Version.emptyVersion.equals(iu.getVersion()) ? VersionRange.emptyRange
						: new VersionRange(iu.getVersion(), true, iu.getVersion(), true));
				if (iu.getFrom() == DeliveryPackageIncludeExposedIU.IncludeFrom.LIBRARY)
					addReferencedLibrary(version, provider, iu.getReference(), iu.getReferenceVersion());
				else
					addReferencedPack(version, provider, iu.getReference(), iu.getReferenceVersion());
			}
		}
		if (pkg.getIncludedSoftware() != null) {
			// When an Eclipse version restricts the package, only the installable roots matching
			// its pack id, version and family are taken; otherwise every installable root of the
			// software is.
			SoftwarePackVersion eclipse = ExposedSoftwareVersionHelper.getRestrictedEclipseVersion(pkg, provider);
			for (DeliveryPackageIncludeExposedSoftware software : pkg.getIncludedSoftware()) {
				SoftwarePackVersion packVersion = addReferencedPack(version, provider, software.getReference(),
						software.getVersion() == null ? null : software.getVersion().toString());
				// A missing pack or a pack that does not expose the software id both give this
				// error, and the software adds no roots.
				ExposedSoftware exposed = packVersion == null ? null : packVersion.getExposedSoftwareByID(software.getId());
				if (exposed == null) {
					error("Software " + software.getId() + " is not available", null); //$NON-NLS-1$ //$NON-NLS-2$
					continue;
				}
				InstallableRoot[] roots = eclipse == null ? exposed.getInstallableRoots().toArray(new InstallableRoot[0])
						: exposed.getInstallableRootFor(eclipse.getSoftwarePack() == null ? null : eclipse.getSoftwarePack().getId(),
								eclipse.getVersion(), eclipse.getFamily());
				for (InstallableRoot root : roots)
					version.getRoots().put(root.getId(), root.getVersion() == null ? VersionRange.emptyRange
							: new VersionRange(root.getVersion(), true, root.getVersion(), true));
			}
		}
	}

	/**
	 * Adds the site of the referenced pack and returns the pack version, or null when the id is
	 * null or no version matches; no error is recorded here, so callers decide whether null is a
	 * problem.
	 */
	private SoftwarePackVersion addReferencedPack(PackageResolutionVersion version, IPackageDependencyProvider provider, String packId, String packVersion) {
		if (packId == null)
			return null;
		VersionRange range = VersionRange.emptyRange;
		if (packVersion != null) {
			Version v = Version.parseVersion(packVersion);
			range = new VersionRange(v, true, v, true);
		}
		SoftwarePackVersion result = provider.getPackVersion(packId, range);
		if (result != null) {
			try {
				addSite(version, mirror.getPackUriForResolutionAndBuild(result), mirror.getPackUriForOnlineInstallsAndUpgrades(result));
			} catch (URISyntaxException e) {
				error("Invalid site of pack " + packId, e); //$NON-NLS-1$
			}
		}
		return result;
	}

	/**
	 * Same as addReferencedPack for a third-party library, except that a missing library is
	 * reported here.
	 */
	private void addReferencedLibrary(PackageResolutionVersion version, IPackageDependencyProvider provider, String libraryId, String libraryVersion) {
		if (libraryId == null)
			return;
		VersionRange range = VersionRange.emptyRange;
		if (libraryVersion != null) {
			Version v = Version.parseVersion(libraryVersion);
			range = new VersionRange(v, true, v, true);
		}
		ThirdPartyLibraryVersion result = provider.getThirdPartyLibraryVersion(libraryId, range);
		if (result == null) {
			error("Library " + libraryId + (libraryVersion == null ? "" : " " + libraryVersion) + " is not available", null); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			return;
		}
		try {
			addSite(version, mirror.getLibraryUriForResolutionAndBuild(result), mirror.getLibraryUriForOnlineInstallsAndUpgrades(result));
		} catch (URISyntaxException e) {
			error("Invalid site of library " + libraryId, e); //$NON-NLS-1$
		}
	}

	private void addRuntime(PackageResolutionVersion version) {
		try {
			addSite(version, mirror.getRuntimeUriForResolutionAndBuild(), mirror.getRuntimeUriForOnlineInstallsAndUpgrades());
		} catch (URISyntaxException e) {
			error("Invalid runtime site", e); //$NON-NLS-1$
		}
	}

	/**
	 * A site is both a metadata and an artifact repository.
	 */
	protected void addSite(PackageResolutionVersion version, URI forBuild, URI forOnline) {
		// Each site is recorded twice, once flagged as metadata and once not; resolution later
		// loads only the metadata entries.
		version.getRepositories().add(new RepositoryURI(forBuild, forOnline, true));
		version.getRepositories().add(new RepositoryURI(forBuild, forOnline, false));
	}

	private void removeExcludedRoots(PackageResolutionVersion version) {
		// Any missing level of the runtime configuration means nothing is excluded.
		if (runtime == null || runtime.getDeliveryRuntimePlugins() == null || runtime.getDeliveryRuntimePlugins().getPluginsToExclude() == null)
			return;
		Set<String> excluded = new HashSet<String>();
		// The list is comma separated and each id trimmed, e.g. "a.b, c.d" excludes "a.b" and
		// "c.d"; roots are matched by exact id, whatever their range.
		for (String id : Arrays.asList(runtime.getDeliveryRuntimePlugins().getPluginsToExclude().split(","))) //$NON-NLS-1$
			excluded.add(id.trim());
		version.getRoots().keySet().removeAll(excluded);
	}

	/**
	 * Only records the error; callers carry on, so one run can collect many errors.
	 */
	protected void error(String message, Throwable e) {
		resolution.addStatus(new Status(IStatus.ERROR, PackageActivityResult.PLUGIN_ID, message, e));
	}
}
