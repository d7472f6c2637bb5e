package com.privavik.pulse.common.delivery.installer.resolve;

import com.privavik.pulse.common.delivery.installer.BuildContext;
import com.privavik.pulse.common.delivery.installer.PackageActivityResult;
import com.privavik.pulse.common.delivery.installer.TargetPackageArchitectures;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.exception.DeliverySerializationException;
import com.privavik.pulse.common.delivery.model.pack.IPackageDependencyProvider;

import java.io.FileNotFoundException;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;

/**
 * The resolution of a package: one entry per version of its primary pack, each with the
 * repositories and root units the requirements service found and the units resolved per platform.
 */
public abstract class PackageResolution extends PackageActivityResult {

	private final IPackageDependencyProvider packageDependencyProvider;
	private final SortedSet<PackageResolutionVersion> resolutions = new TreeSet<PackageResolutionVersion>();

	public PackageResolution(DeliveryPackage deliveryPackage, BuildContext buildContext, IPackageDependencyProvider packageDependencyProvider) {
		super(deliveryPackage, buildContext);
		this.packageDependencyProvider = packageDependencyProvider;
	}

	public IPackageDependencyProvider getPackageDependencyProvider() {
		return packageDependencyProvider;
	}

	/**
	 * Ordered by pack version, newest last.
	 */
	public SortedSet<PackageResolutionVersion> getResolutions() {
		return resolutions;
	}

	/**
	 * Reloads the package and the model objects it refers to from where the resolution reads them.
	 */
	public abstract void reloadModelObjects(SubMonitor monitor) throws FileNotFoundException, DeliverySerializationException;

	/**
	 * The units resolved for one platform of one pack version.
	 */
	public static class PackageResolutionVersionArchitecture {

		private final TargetPackageArchitectures architecture;
		private final Set<IInstallableUnit> resolvedIUs;

		public PackageResolutionVersionArchitecture(TargetPackageArchitectures architecture, Set<IInstallableUnit> resolvedIUs) {
			this.architecture = architecture;
			this.resolvedIUs = resolvedIUs;
		}

		public TargetPackageArchitectures getArchitecture() {
			return architecture;
		}

		public Set<IInstallableUnit> getResolvedIUs() {
			return resolvedIUs;
		}
	}
}
