/*
 * Checks how a secondary delivery package is merged with its principal into one package. The merge
 * takes the principal's included units, marked as coming from the principal, and keeps only the
 * principal's groups that appear in the given group list. A standalone merge owns everything and
 * has no principal, and with no principal the secondary is returned unchanged.
 */
package com.privavik.pulse.common.delivery.model.delegation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privavik.pulse.common.delivery.model.IDValue;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackageIncludeExposedIU;
import com.privavik.pulse.common.delivery.model.group.DeliveryGroup;

import java.util.Arrays;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

class DelegatedPackagesMergeToolTest {

	/**
	 * Builds a package with the given id and a sorted set of included units made from the given
	 * unit ids.
	 */
	private static DeliveryPackage pkg(String id, String... ius) {
		DeliveryPackage p = new DeliveryPackage();
		p.setId(id);
		TreeSet<DeliveryPackageIncludeExposedIU> set = new TreeSet<DeliveryPackageIncludeExposedIU>();
		for (String iu : ius) {
			DeliveryPackageIncludeExposedIU include = new DeliveryPackageIncludeExposedIU();
			include.setId(iu);
			set.add(include);
		}
		p.setIncludedIUs(set);
		return p;
	}

	private static DeliveryGroup group(String id) {
		DeliveryGroup g = new DeliveryGroup();
		g.setId(id);
		return g;
	}

	@Test
	void secondaryInheritsUnitsAndLiveGroupsOfItsPrincipal() {
		DeliveryPackage principal = pkg("p", "shared", "fromPrincipal");
		// "gone" is not among the groups passed to the merge, so it should not survive.
		principal.setGroupsForInclusionMode(new TreeSet<IDValue>(Arrays.asList(new IDValue("live"), new IDValue("gone"))));
		DeliveryPackage secondary = pkg("s", "shared", "own");
		secondary.setPrincipalPackageId(new IDValue("p"));

		// The merged package keeps the secondary's id and its link to the principal.
		DeliveryPackage merged = DelegatedPackagesMergeTool.mergePackages(secondary, principal, Arrays.asList(group("live")), null);

		assertEquals("s", merged.getId());
		assertEquals(new IDValue("p"), merged.getPrincipalPackageId());
		// shared, fromPrincipal and own: "shared" appears in both packages but is counted once.
		assertEquals(3, merged.getIncludedIUs().size());
		for (DeliveryPackageIncludeExposedIU iu : merged.getIncludedIUs())
			assertEquals(!iu.getId().equals("own"), iu.isFromPrincipal(), iu.getId());
		// Only "live" is kept, because only that group exists in the list passed in.
		assertEquals(new TreeSet<IDValue>(Arrays.asList(new IDValue("live"))), merged.getGroupsForInclusionMode());
		// The secondary's own set still has its 2 units, so the merge did not change its input.
		assertEquals(2, secondary.getIncludedIUs().size());
	}

	@Test
	void standaloneMergeOwnsEverythingAndDropsThePrincipal() {
		DeliveryPackage secondary = pkg("s");
		secondary.setPrincipalPackageId(new IDValue("p"));

		// The last argument, true, asks for a standalone merge.
		DeliveryPackage merged = DelegatedPackagesMergeTool.mergePackages(secondary, pkg("p", "x"), null, null, true);

		// A standalone result has no principal id, and the unit taken from the principal is not
		// marked as from it.
		assertNull(merged.getPrincipalPackageId());
		assertFalse(merged.getIncludedIUs().first().isFromPrincipal());
		// The input secondary is still secondary after the merge.
		assertTrue(secondary.isSecondaryPackage());
		// With no principal, the merge returns the secondary itself rather than a copy.
		assertSame(secondary, DelegatedPackagesMergeTool.mergePackages(secondary, null, null, null));
	}
}
