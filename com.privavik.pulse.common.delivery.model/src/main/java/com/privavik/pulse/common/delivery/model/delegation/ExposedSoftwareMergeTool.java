package com.privavik.pulse.common.delivery.model.delegation;

import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageIncludeExposedSoftware;
import com.privavik.pulse.common.delivery.model.pack.IPackageDependencyProvider;

import java.util.HashSet;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.eclipse.osgi.service.resolver.VersionRange;
import org.osgi.framework.Version;

/**
 * Merges the software a secondary package includes with that of its principal package.
 */
public final class ExposedSoftwareMergeTool {

	private ExposedSoftwareMergeTool() {
	}

	/**
	 * The software of the package plus copies of the principal's. The principal's entry replaces
	 * the package's entry for the same software; principal software whose pack version the
	 * provider no longer knows is left out. The copies are marked as coming from the principal,
	 * unless the merge makes the package standalone.
	 */
	public static SortedSet<DeliveryPackageIncludeExposedSoftware> getMergedExposedSoftware(DeliveryPackage pack, DeliveryPackage principal,
			IPackageDependencyProvider provider, boolean standalone) {
		SortedSet<DeliveryPackageIncludeExposedSoftware> result = new TreeSet<DeliveryPackageIncludeExposedSoftware>();
		Set<String> principalIds = new HashSet<String>();
		if (principal != null && principal.getIncludedSoftware() != null) {
			for (DeliveryPackageIncludeExposedSoftware software : principal.getIncludedSoftware()) {
				if (!isAvailable(software, provider))
					continue;
				DeliveryPackageIncludeExposedSoftware copy = software.clone();
				copy.setFromPrincipal(!standalone);
				result.add(copy);
				principalIds.add(software.getId());
			}
		}
		if (pack.getIncludedSoftware() != null) {
			for (DeliveryPackageIncludeExposedSoftware software : pack.getIncludedSoftware()) {
				if (!principalIds.contains(software.getId()))
					result.add(software);
			}
		}
		return result;
	}

	private static boolean isAvailable(DeliveryPackageIncludeExposedSoftware software, IPackageDependencyProvider provider) {
		if (provider == null || software.getReference() == null)
			return true;
		VersionRange range = VersionRange.emptyRange;
		if (software.getReferenceVersion() != null) {
			Version version = Version.parseVersion(software.getReferenceVersion());
			range = new VersionRange(version, true, version, true);
		}
		return provider.getPackVersion(software.getReference(), range) != null;
	}
}
