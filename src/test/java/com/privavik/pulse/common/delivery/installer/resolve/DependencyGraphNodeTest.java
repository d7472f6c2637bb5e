/*
 * Builds a small p2 metadata graph in memory and checks which units the dependency graph collects
 * when walking from one root. The graph includes a cycle, a forbidden requirement and a unit that
 * is never reached. Collecting from the root's node should take in only what is reachable through
 * real requirements.
 */
package com.privavik.pulse.common.delivery.installer.resolve;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.IRequirement;
import org.eclipse.equinox.p2.metadata.MetadataFactory;
import org.eclipse.equinox.p2.metadata.MetadataFactory.InstallableUnitDescription;
import org.eclipse.equinox.p2.metadata.Version;
import org.eclipse.equinox.p2.metadata.VersionRange;
import org.junit.jupiter.api.Test;

class DependencyGraphNodeTest {

	/**
	 * Makes a unit at version 1.0.0 that provides its own id as a capability, so that requirements
	 * on that id can match it.
	 */
	private static IInstallableUnit iu(String id, IRequirement... requirements) {
		InstallableUnitDescription d = new InstallableUnitDescription();
		d.setId(id);
		d.setVersion(Version.create("1.0.0"));
		d.setCapabilities(new org.eclipse.equinox.p2.metadata.IProvidedCapability[] {
				MetadataFactory.createProvidedCapability(IInstallableUnit.NAMESPACE_IU_ID, id, Version.create("1.0.0")) });
		d.setRequirements(requirements);
		return MetadataFactory.createInstallableUnit(d);
	}

	private static IRequirement needs(String id, int max) {
		// The minimum is 0 and the range is empty. In p2, a maximum of 0 makes a requirement that
		// forbids its target, and a maximum of 1 allows one match.
		return MetadataFactory.createRequirement(IInstallableUnit.NAMESPACE_IU_ID, id, VersionRange.emptyRange, null, 0, max, true);
	}

	@Test
	void collectsWhatARootNeedsButNotForbiddenOrUnrelatedUnits() {
		// a needs b and forbids x; b needs c and loops back to a; "other" needs c but nothing
		// needs "other".
		IInstallableUnit a = iu("a", needs("b", 1), needs("x", 0));
		IInstallableUnit b = iu("b", needs("c", 1), needs("a", 1));
		IInstallableUnit c = iu("c");
		IInstallableUnit x = iu("x");
		IInstallableUnit other = iu("other", needs("c", 1));
		Set<IInstallableUnit> all = new LinkedHashSet<IInstallableUnit>(List.of(a, b, c, x, other));

		Set<IInstallableUnit> collected = new HashSet<IInstallableUnit>();
		for (DependencyGraphNode node : DependencyGraphNode.calculateDependencyGraph(all))
			if (node.getIU() == a)
				node.collect(collected, null);

		// x is left out because it is forbidden, "other" because it is unrelated, and the cycle
		// between a and b does not stop the walk.
		assertEquals(Set.of(a, b, c), collected);
	}
}
