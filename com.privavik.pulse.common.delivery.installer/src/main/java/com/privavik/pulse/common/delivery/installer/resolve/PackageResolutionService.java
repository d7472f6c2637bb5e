/*
 * Turns the requirements gathered per pack version into concrete unit sets per platform and hands
 * each version to a subclass for keeping. resolveRequirements must run after the requirements step
 * has filled the resolution's versions: for each version it loads all units of its metadata
 * repositories once, then resolves every allowed platform against them and records the platforms
 * that succeed. Resolution walks from the roots and contributed units through their requirements,
 * taking a unit already chosen or else the highest candidate, and never revisits a choice. The
 * optional callback hears of each platform's outcome and can end the run at the first failure.
 */
package com.privavik.pulse.common.delivery.installer.resolve;

import com.privavik.pulse.common.delivery.installer.BuildContributors;
import com.privavik.pulse.common.delivery.installer.IBuildContributor;
import com.privavik.pulse.common.delivery.installer.PackageActivityResult;
import com.privavik.pulse.common.delivery.installer.TargetPackageArchitectures;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.policy.AccessPolicy;
import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.equinox.internal.p2.metadata.IRequiredCapability;
import org.eclipse.equinox.internal.p2.metadata.InstallableUnit;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.IProvidedCapability;
import org.eclipse.equinox.p2.metadata.IRequirement;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepositoryManager;
import org.eclipse.osgi.service.resolver.VersionRange;

/**
 * Resolves the requirements of a package: for each pack version and each platform its access
 * policy allows, the root units and everything they need, taken from the metadata repositories
 * the requirements service found. A unit or requirement filtered out for the platform is skipped;
 * of several units that meet a requirement the highest version is taken. A root or mandatory
 * requirement that nothing meets fails the platform.
 */
@SuppressWarnings("restriction")
public abstract class PackageResolutionService {

	protected final PackageResolution resolution;
	protected final File destination;
	protected final IMirrorURIProvider mirror;
	/**
	 * Optional; when unset, failed platforms are simply left out and the run never stops early.
	 */
	private IPackageResolutionDetailsCallback details;

	public PackageResolutionService(PackageResolution resolution, File destination, IMirrorURIProvider mirror) {
		this.resolution = resolution;
		this.destination = destination;
		this.mirror = mirror;
	}

	public void setResolutionDetails(IPackageResolutionDetailsCallback details) {
		this.details = details;
	}

	public void resolveRequirements(IProgressMonitor monitor) {
		DeliveryPackage pkg = resolution.getDeliveryPackage();
		AccessPolicy policy = pkg.getPolicies() == null || pkg.getPolicies().getAccessPolicy() == null ? null
				: resolution.getPackageDependencyProvider().getAccessPolicy(pkg.getPolicies().getAccessPolicy().getId());
		Set<TargetPackageArchitectures> targets = TargetPackageArchitectures.allowedBy(policy);
		List<IBuildContributor> contributors = BuildContributors.getContributors();
		// One unit of work for loading each version plus one per platform, e.g. 2 versions and 3
		// platforms give 2 × (3 + 1) = 8.
		SubMonitor progress = SubMonitor.convert(monitor, "Resolving", resolution.getResolutions().size() * (targets.size() + 1)); //$NON-NLS-1$
		try {
			for (PackageResolutionVersion version : resolution.getResolutions()) {
				// Loaded once per version and shared by all its platforms.
				List<IInstallableUnit> available = load(version, progress.newChild(1));
				for (TargetPackageArchitectures target : targets) {
					Set<IInstallableUnit> resolved = resolve(version, available, target, contributors);
					progress.worked(1);
					if (resolved == null) {
						if (details != null) {
							details.addFailedTargetPackageArchitectures(target);
							// Returning here skips publish for this version and every later one;
							// the finally block still completes the monitor.
							if (details.shouldStopOnError())
								return;
						}
						continue;
					}
					version.getArchitectures().add(new PackageResolution.PackageResolutionVersionArchitecture(target, resolved));
					if (details != null)
						details.addResolvedTargetPackageArchitectures(target);
				}
				// Called even when every platform failed, so publish must handle a version with no
				// architectures.
				publish(version);
			}
		} finally {
			progress.done();
		}
	}

	/**
	 * Keeps the result of a resolved pack version.
	 */
	protected abstract void publish(PackageResolutionVersion version);

	private List<IInstallableUnit> load(PackageResolutionVersion version, IProgressMonitor monitor) {
		List<IInstallableUnit> result = new ArrayList<IInstallableUnit>();
		IMetadataRepositoryManager manager = P2Provider.service(IMetadataRepositoryManager.class);
		for (RepositoryURI uri : version.getRepositories()) {
			// Each site appears twice; only the metadata entry is loaded.
			if (!uri.isMetadata())
				continue;
			try {
				result.addAll(manager.loadRepository(uri.getUriForResolutionAndBuild(), new NullProgressMonitor())
						.query(QueryUtil.createIUAnyQuery(), new NullProgressMonitor()).toUnmodifiableSet());
			} catch (ProvisionException e) {
				// An unloadable repository is reported and skipped, so resolution goes on with the
				// units of the others.
				resolution.addStatus(new Status(IStatus.ERROR, PackageActivityResult.PLUGIN_ID, "Could not load " + uri.getUriForResolutionAndBuild(), e)); //$NON-NLS-1$
			}
		}
		monitor.done();
		return result;
	}

	/**
	 * @return the units for the platform, or null when the platform failed
	 */
	Set<IInstallableUnit> resolve(PackageResolutionVersion version, List<IInstallableUnit> available, TargetPackageArchitectures target,
			List<IBuildContributor> contributors) {
		Map<String, String> environment = new HashMap<String, String>();
		environment.put("osgi.os", target.getOS()); //$NON-NLS-1$
		environment.put("osgi.ws", target.getWS()); //$NON-NLS-1$
		environment.put("osgi.arch", target.getArch()); //$NON-NLS-1$
		// The context unit carries os, ws and arch so unit and requirement filters can be
		// evaluated for this platform.
		IInstallableUnit context = InstallableUnit.contextIU(environment);
		// Keys are namespace/name; a unit appears once under each capability it provides.
		Map<String, List<IInstallableUnit>> byCapability = new HashMap<String, List<IInstallableUnit>>();
		List<IInstallableUnit> applicable = new ArrayList<IInstallableUnit>();
		for (IInstallableUnit iu : available) {
			// A unit whose filter rejects the platform is invisible to every later lookup.
			if (iu.getFilter() != null && !iu.getFilter().isMatch(context))
				continue;
			applicable.add(iu);
			for (IProvidedCapability capability : iu.getProvidedCapabilities()) {
				String key = capability.getNamespace() + '/' + capability.getName();
				List<IInstallableUnit> list = byCapability.get(key);
				if (list == null)
					byCapability.put(key, list = new ArrayList<IInstallableUnit>());
				list.add(iu);
			}
		}
		boolean failed = false;
		Set<IInstallableUnit> requested = new LinkedHashSet<IInstallableUnit>();
		for (Map.Entry<String, VersionRange> root : version.getRoots().entrySet()) {
			IInstallableUnit best = null;
			List<IInstallableUnit> candidates = byCapability.get(IInstallableUnit.NAMESPACE_IU_ID + '/' + root.getKey());
			if (candidates != null) {
				for (IInstallableUnit iu : candidates) {
					// The id check keeps only units whose own id is the root, not others that
					// merely provide that name; of those in range, the highest version wins.
					if (iu.getId().equals(root.getKey()) && isIncluded(root.getValue(), iu)
							&& (best == null || iu.getVersion().compareTo(best.getVersion()) > 0))
						best = iu;
				}
			}
			if (best == null) {
				// The loop goes on after a miss so every missing root is reported at once.
				failed = true;
				error(target, "Missing " + root.getKey() + ' ' + root.getValue()); //$NON-NLS-1$
			} else {
				requested.add(best);
			}
		}
		Set<IInstallableUnit> additional = new LinkedHashSet<IInstallableUnit>();
		for (IBuildContributor contributor : contributors)
			contributor.contributeToResolution(resolution, requested, additional);
		Set<IInstallableUnit> result = new LinkedHashSet<IInstallableUnit>();
		List<IInstallableUnit> pending = new ArrayList<IInstallableUnit>(requested);
		pending.addAll(additional);
		while (!pending.isEmpty()) {
			// Taken from the end, so the walk is depth first; a unit already in the result is
			// skipped, which also ends cycles.
			IInstallableUnit iu = pending.remove(pending.size() - 1);
			if (!result.add(iu))
				continue;
			for (IRequirement requirement : iu.getRequirements()) {
				// Requirements with max 0, non-greedy ones and ones filtered out for this platform
				// pull in nothing.
				if (requirement.getMax() == 0 || !requirement.isGreedy()
						|| (requirement.getFilter() != null && !requirement.getFilter().isMatch(context)))
					continue;
				IInstallableUnit match = findMatch(requirement, result, byCapability, applicable);
				if (match != null)
					pending.add(match);
				else if (requirement.getMin() > 0) {
					failed = true;
					error(target, "Missing requirement of " + iu + ": " + requirement); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
		}
		// Any failure discards the whole set so the caller treats the platform as failed.
		return failed ? null : result;
	}

	/**
	 * A unit already taken that meets the requirement, else the highest candidate that does.
	 */
	private IInstallableUnit findMatch(IRequirement requirement, Set<IInstallableUnit> taken, Map<String, List<IInstallableUnit>> byCapability,
			List<IInstallableUnit> available) {
		List<IInstallableUnit> candidates;
		// Capability requirements use the index; any other kind of requirement is checked against
		// every applicable unit.
		if (requirement instanceof IRequiredCapability) {
			IRequiredCapability capability = (IRequiredCapability) requirement;
			candidates = byCapability.get(capability.getNamespace() + '/' + capability.getName());
			if (candidates == null)
				return null;
		} else {
			candidates = available;
		}
		IInstallableUnit best = null;
		for (IInstallableUnit candidate : candidates) {
			if (!candidate.satisfies(requirement))
				continue;
			// A unit already taken wins at once, so one capability is not met by two versions of a
			// unit.
			if (taken.contains(candidate))
				return candidate;
			if (best == null || candidate.getVersion().compareTo(best.getVersion()) > 0)
				best = candidate;
		}
		return best;
	}

	/**
	 * A unit whose version is not an OSGi version is in no range.
	 */
	private static boolean isIncluded(VersionRange range, IInstallableUnit iu) {
		try {
			// The p2 version is turned into text and parsed as an OSGi version so the Equinox
			// range can test it.
			return range.isIncluded(org.osgi.framework.Version.parseVersion(iu.getVersion().toString()));
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	private void error(TargetPackageArchitectures target, String message) {
		// The platform's name is put before the message so errors from several platforms can be
		// told apart.
		resolution.addStatus(new Status(IStatus.ERROR, PackageActivityResult.PLUGIN_ID, target.toPrettyString() + ": " + message)); //$NON-NLS-1$
	}
}
