package com.privavik.pulse.common.delivery.model;

import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageReferencedPack;
import com.privavik.pulse.common.delivery.model.pack.ExposedSoftware;
import com.privavik.pulse.common.delivery.model.pack.IPackageDependencyProvider;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersion;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageIncludeExposedSoftware;

import java.util.SortedSet;
import java.util.TreeSet;

import org.eclipse.osgi.service.resolver.VersionRange;
import org.osgi.framework.Version;

/**
 * Works out which versions of a pack or library offer some included software.
 */
public final class ExposedSoftwareVersionHelper {

	/**
	 * Family of the Eclipse platform packs that packages are restricted to.
	 */
	public static final String ECLIPSE_FAMILY = "eclipse"; //$NON-NLS-1$

	private ExposedSoftwareVersionHelper() {
	}

	public static SortedSet<Version> getExposedSoftwareVersions(DeliveryPackageIncludeExposedSoftware software,
			IPackageDependencyProvider provider, SortedSet<SoftwarePackVersion> versions, DeliveryPackage deliveryPackage) {
		return getExposedSoftwareVersions(software, provider, versions, deliveryPackage, null);
	}

	/**
	 * The versions among the given pack versions that offer the software; with an Eclipse version,
	 * only those where the software has an installable root for that Eclipse version.
	 */
	public static SortedSet<Version> getExposedSoftwareVersions(DeliveryPackageIncludeExposedSoftware software,
			IPackageDependencyProvider provider, SortedSet<SoftwarePackVersion> versions, DeliveryPackage deliveryPackage,
			SoftwarePackVersion eclipseVersion) {
		SortedSet<Version> result = new TreeSet<Version>();
		if (versions == null) {
			return result;
		}
		for (SoftwarePackVersion version : versions) {
			ExposedSoftware exposed = version.getExposedSoftwareByID(software.getId());
			if (exposed == null) {
				continue;
			}
			if (eclipseVersion == null || exposed.getInstallableRootFor(eclipseVersion.getSoftwarePack() == null ? null
					: eclipseVersion.getSoftwarePack().getId(), eclipseVersion.getVersion(), eclipseVersion.getFamily()).length > 0) {
				result.add(version.getVersion());
			}
		}
		return result;
	}

	/**
	 * The Eclipse pack version the package is built on: the first referenced pack version (primary
	 * first) that belongs to the Eclipse family; null when there is none.
	 */
	public static SoftwarePackVersion getRestrictedEclipseVersion(DeliveryPackage deliveryPackage, IPackageDependencyProvider provider) {
		SortedSet<DeliveryPackageReferencedPack> references = new TreeSet<DeliveryPackageReferencedPack>();
		if (deliveryPackage.getSecondaryPacks() != null) {
			references.addAll(deliveryPackage.getSecondaryPacks());
		}
		if (deliveryPackage.getPrimaryPack() != null) {
			SoftwarePackVersion primary = resolve(deliveryPackage.getPrimaryPack(), provider);
			if (primary != null && ECLIPSE_FAMILY.equals(primary.getFamily())) {
				return primary;
			}
		}
		for (DeliveryPackageReferencedPack reference : references) {
			SoftwarePackVersion version = resolve(reference, provider);
			if (version != null && ECLIPSE_FAMILY.equals(version.getFamily())) {
				return version;
			}
		}
		return null;
	}

	private static SoftwarePackVersion resolve(DeliveryPackageReferencedPack reference, IPackageDependencyProvider provider) {
		if (reference.getVersions() == null || reference.getVersions().getVersions() == null
				|| reference.getVersions().getVersions().isEmpty()) {
			return provider.getPackVersion(reference.getId(), VersionRange.emptyRange);
		}
		Version version = Version.parseVersion(reference.getVersions().getVersions().last().getId());
		return provider.getPackVersion(reference.getId(), new VersionRange(version, true, version, true));
	}
}
