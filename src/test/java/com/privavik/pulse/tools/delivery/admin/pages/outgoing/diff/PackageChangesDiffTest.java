package com.privavik.pulse.tools.delivery.admin.pages.outgoing.diff;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.privavik.pulse.common.delivery.model.DeliveryMarshaller;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.tools.delivery.admin.pages.outgoing.OutgoingChangesKeys;

import java.io.InputStream;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * The console's outgoing changes and a package's version details list the areas in which two
 * revisions of a package differ: two reads of the package a create wizard committed differ in
 * nothing, and a new description is a branding change only.
 */
class PackageChangesDiffTest {

	@Test
	void onlyTheAreasThatDifferAreListed() throws Exception {
		DeliveryPackage committed = read();
		DeliveryPackage edited = read();
		assertTrue(new DeliveryPackageDiffCalculator(edited, committed).getDiffs().isEmpty());

		edited.getBranding().setDescription("Second version of Alpha");
		Set<VersionedModelObjectChanges> diffs = new DeliveryPackageDiffCalculator(edited, committed).getDiffs();
		assertEquals(1, diffs.size());
		assertEquals(OutgoingChangesKeys.DETAILS_DELIVERY_PACKAGE_TITLE, diffs.iterator().next().getTitle());
	}

	@Test
	void requirementsThatOnlyTheOlderRevisionHasAreAChange() throws Exception {
		DeliveryPackage edited = read();
		edited.getPrimaryPack().setRequirements(null);
		Set<VersionedModelObjectChanges> diffs = new DeliveryPackageDiffCalculator(edited, read()).getDiffs();
		assertEquals(1, diffs.size());
		assertEquals(OutgoingChangesKeys.DETAILS_DELIVERY_PACKAGE_PACK_REQUIREMENTS_TITLE, diffs.iterator().next().getTitle());
	}

	private static DeliveryPackage read() throws Exception {
		try (InputStream in = PackageChangesDiffTest.class.getResourceAsStream("/package-changes/package.xml")) {
			return DeliveryMarshaller.getInstance().unmarshalFromInputStream(DeliveryPackage.class, in, false);
		}
	}
}
