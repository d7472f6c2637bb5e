/*
 * Checks how the package resolver chooses units for each target platform. Each test makes units in
 * memory, with optional LDAP platform filters, and a version whose single root is "root". It then
 * calls resolve through a service subclass that publishes nothing, on top of a resolution that
 * reloads nothing. The tests cover picking the newest match, skipping units filtered to another
 * OS, the same skipping for match-expression requirements, and a missing mandatory requirement
 * that makes resolve return null and record an error.
 */
package com.privavik.pulse.common.delivery.installer.resolve;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privavik.pulse.common.delivery.installer.IBuildContributor;
import com.privavik.pulse.common.delivery.installer.TargetPackageArchitectures;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersion;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.IProvidedCapability;
import org.eclipse.equinox.p2.metadata.IRequirement;
import org.eclipse.equinox.p2.metadata.MetadataFactory;
import org.eclipse.equinox.p2.metadata.MetadataFactory.InstallableUnitDescription;
import org.eclipse.equinox.p2.metadata.Version;
import org.eclipse.equinox.p2.metadata.VersionRange;
import org.eclipse.equinox.p2.metadata.expression.ExpressionUtil;
import org.junit.jupiter.api.Test;

class PackageResolutionServiceTest {

	/**
	 * A null filter leaves the unit with no platform filter; otherwise the filter limits which
	 * platforms the unit applies to.
	 */
	private static IInstallableUnit iu(String id, String version, String filter, IRequirement... requirements) {
		InstallableUnitDescription d = new InstallableUnitDescription();
		d.setId(id);
		d.setVersion(Version.create(version));
		d.setCapabilities(new IProvidedCapability[] { MetadataFactory.createProvidedCapability(IInstallableUnit.NAMESPACE_IU_ID, id, Version.create(version)) });
		d.setRequirements(requirements);
		if (filter != null)
			d.setFilter(filter);
		return MetadataFactory.createInstallableUnit(d);
	}

	private static IRequirement needs(String id, int min) {
		// A minimum of 1 makes the requirement mandatory and a minimum of 0 makes it optional. The
		// maximum of 1 allows a single match.
		return MetadataFactory.createRequirement(IInstallableUnit.NAMESPACE_IU_ID, id, VersionRange.emptyRange, null, min, 1, true);
	}

	private static PackageResolution resolution() {
		// The overridden reload does nothing, so the resolution can be used without loading model
		// objects.
		return new PackageResolution(new DeliveryPackage(), null, null) {
			@Override
			public void reloadModelObjects(SubMonitor monitor) {
			}
		};
	}

	private static PackageResolutionService service(PackageResolution resolution) {
		// The overridden publish does nothing, so resolving has no side effects outside the
		// returned set and the resolution.
		return new PackageResolutionService(resolution, null, null) {
			@Override
			protected void publish(PackageResolutionVersion version) {
			}
		};
	}

	@Test
	void takesTheNewestMatchAndSkipsUnitsOfOtherPlatforms() {
		IInstallableUnit oldLib = iu("lib", "1.0.0", null);
		IInstallableUnit newLib = iu("lib", "2.0.0", null);
		IInstallableUnit win = iu("native", "1.0.0", "(osgi.os=win32)");
		IInstallableUnit root = iu("root", "1.0.0", null, needs("lib", 1), needs("native", 0));
		PackageResolution resolution = resolution();
		PackageResolutionVersion version = new PackageResolutionVersion(new SoftwarePackVersion());
		// The root is named by id with an empty range, so any version of "root" matches.
		version.getRoots().put("root", org.eclipse.osgi.service.resolver.VersionRange.emptyRange);
		List<IInstallableUnit> available = Arrays.asList(oldLib, newLib, win, root);

		// On Linux, "native" is filtered to win32 and its requirement is optional, so it is left
		// out without failing.
		Set<IInstallableUnit> linux = service(resolution).resolve(version, available, TargetPackageArchitectures.LINUX_X86_64,
				Collections.<IBuildContributor> emptyList());
		Set<IInstallableUnit> windows = service(resolution).resolve(version, available, TargetPackageArchitectures.WIN32_X86_64,
				Collections.<IBuildContributor> emptyList());

		// Both lib versions match, and the newest one, 2.0.0, is taken. On Windows the filtered
		// "native" unit is taken as well.
		assertEquals(Set.of(root, newLib), linux);
		assertEquals(Set.of(root, newLib, win), windows);
		assertTrue(resolution.isSuccess());
	}

	@Test
	void aMatchExpressionRequirementSkipsUnitsOfOtherPlatforms() {
		IInstallableUnit win = iu("native", "2.0.0", "(osgi.os=win32)");
		IInstallableUnit any = iu("native", "1.0.0", null);
		// The requirement is an expression, id == $0 with "native" bound to $0, rather than a
		// plain id requirement. Its minimum and maximum are both 1.
		IInstallableUnit root = iu("root", "1.0.0", null, MetadataFactory.createRequirement(
				ExpressionUtil.getFactory().<IInstallableUnit> matchExpression(ExpressionUtil.parse("id == $0"), "native"), null, 1, 1, true));
		PackageResolutionVersion version = new PackageResolutionVersion(new SoftwarePackVersion());
		version.getRoots().put("root", org.eclipse.osgi.service.resolver.VersionRange.emptyRange);

		// The win32 unit is newer, at 2.0.0, but its filter excludes it on Linux, so the
		// unfiltered 1.0.0 is chosen.
		assertEquals(Set.of(root, any), service(resolution()).resolve(version, Arrays.asList(win, any, root), TargetPackageArchitectures.LINUX_X86_64,
				Collections.<IBuildContributor> emptyList()));
	}

	@Test
	void aMissingMandatoryRequirementFailsThePlatform() {
		IInstallableUnit root = iu("root", "1.0.0", null, needs("absent", 1));
		PackageResolution resolution = resolution();
		PackageResolutionVersion version = new PackageResolutionVersion(new SoftwarePackVersion());
		version.getRoots().put("root", org.eclipse.osgi.service.resolver.VersionRange.emptyRange);

		// No unit provides "absent", so that platform cannot be resolved and the call returns null
		// instead of a partial set.
		assertNull(service(resolution).resolve(version, Arrays.asList(root), TargetPackageArchitectures.MACOSX_X86_64,
				Collections.<IBuildContributor> emptyList()));
		assertFalse(resolution.isSuccess());
		// The failure is recorded on the shared resolution as exactly one error.
		assertEquals(1, resolution.getErrors().size());
	}
}
