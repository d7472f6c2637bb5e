package com.privavik.pulse.tools.delivery.admin.pages.outgoing.diff;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.privavik.pulse.common.delivery.model.marketplace.Marketplace;
import com.privavik.pulse.tools.delivery.admin.pages.outgoing.OutgoingChangesKeys;

import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * The changes of a marketplace that was never committed: one without a catalog lists its
 * branding only.
 */
class MarketplaceChangesDiffTest {

	@Test
	void aNewMarketplaceWithoutCatalogListsItsBranding() {
		Set<VersionedModelObjectChanges> diffs = new SecureMarketplaceDiffCalculator(new Marketplace(), null).getDiffs();
		assertEquals(1, diffs.size());
		assertEquals(OutgoingChangesKeys.MARKETPLACE_BRANDING_TITLE, diffs.iterator().next().getTitle());
	}
}
