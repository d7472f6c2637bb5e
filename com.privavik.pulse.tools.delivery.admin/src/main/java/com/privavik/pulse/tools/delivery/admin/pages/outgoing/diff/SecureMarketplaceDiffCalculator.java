/*
 * Compares two marketplace revisions on branding, included marketplaces and catalog, and adds one
 * change entry per differing area. Every entry uses the 64 icon key with an area-specific title
 * and subtitle. An area differs when exactly one side is null, or when both are set and equals
 * reports a difference. With no second revision, branding is always reported, included
 * marketplaces only when set, and the catalog only when it departs from its default settings. The
 * first revision is read on every path and must not be null.
 */
package com.privavik.pulse.tools.delivery.admin.pages.outgoing.diff;

import com.privavik.pulse.common.delivery.model.marketplace.Marketplace;
import com.privavik.pulse.common.delivery.model.marketplace.MarketplaceCatalog;
import com.privavik.pulse.installer.model.delivery.SecureCatalogSoftwareSetMode;
import com.privavik.pulse.tools.delivery.admin.pages.marketplaces.MarketplaceKeys;
import com.privavik.pulse.tools.delivery.admin.pages.outgoing.OutgoingChangesKeys;

import java.util.HashSet;
import java.util.Set;

public class SecureMarketplaceDiffCalculator implements IDiffCalculator {

	private final Marketplace revision1;
	/**
	 * May be null, which switches getDiffs to checking revision1 alone.
	 */
	private final Marketplace revision2;

	public SecureMarketplaceDiffCalculator(
			Marketplace revision1,
			Marketplace revision2) {
		this.revision1 = revision1;
		this.revision2 = revision2;
	}

	@Override
	public Set<VersionedModelObjectChanges> getDiffs() {
		Set<VersionedModelObjectChanges> res = new HashSet<>();
		if(revision2 != null){
			// One-sided null branding, for example r1 set and r2 null, counts as a change without
			// calling equals.
			if((revision1.getBranding() != null && revision2.getBranding() == null) ||
					(revision1.getBranding() == null && revision2.getBranding() != null)){
				res.add(new VersionedModelObjectChanges(MarketplaceKeys.MARKETPLACE_ICON_64,
						OutgoingChangesKeys.MARKETPLACE_BRANDING_TITLE, OutgoingChangesKeys.MARKETPLACE_BRANDING_SUBTITLE));
			}
			else if(revision1.getBranding() != null && !revision1.getBranding().equals(revision2.getBranding())){
				res.add(new VersionedModelObjectChanges(MarketplaceKeys.MARKETPLACE_ICON_64,
						OutgoingChangesKeys.MARKETPLACE_BRANDING_TITLE, OutgoingChangesKeys.MARKETPLACE_BRANDING_SUBTITLE));
			}
			// Included marketplaces use the same rule: one-sided null or unequal values add the
			// entry, and two nulls add nothing.
			if((revision1.getIncludedMarketplaces() != null && revision2.getIncludedMarketplaces() == null) ||
					(revision1.getIncludedMarketplaces() == null && revision2.getIncludedMarketplaces() != null)){
				res.add(new VersionedModelObjectChanges(MarketplaceKeys.MARKETPLACE_ICON_64,
						OutgoingChangesKeys.MARKETPLACE_INCLUDED_MARKETPLACES_TITLE, OutgoingChangesKeys.MARKETPLACE_INCLUDED_MARKETPLACES_SUBTITLE));
			}
			else if(revision1.getIncludedMarketplaces() != null && !revision1.getIncludedMarketplaces().equals(revision2.getIncludedMarketplaces())){
				res.add(new VersionedModelObjectChanges(MarketplaceKeys.MARKETPLACE_ICON_64,
						OutgoingChangesKeys.MARKETPLACE_INCLUDED_MARKETPLACES_TITLE, OutgoingChangesKeys.MARKETPLACE_INCLUDED_MARKETPLACES_SUBTITLE));
			}
			if((revision1.getCatalog() != null && revision2.getCatalog() == null) ||
					(revision1.getCatalog() == null && revision2.getCatalog() != null)){
				res.add(new VersionedModelObjectChanges(MarketplaceKeys.MARKETPLACE_ICON_64,
						OutgoingChangesKeys.MARKETPLACE_CATALOG_TITLE, OutgoingChangesKeys.MARKETPLACE_CATALOG_SUBTITLE));
			}
			else if(revision1.getCatalog() != null && !revision1.getCatalog().equals(revision2.getCatalog())){
				// The catalog is compared whole through equals, unlike the default check in the
				// other branch.
				res.add(new VersionedModelObjectChanges(MarketplaceKeys.MARKETPLACE_ICON_64,
						OutgoingChangesKeys.MARKETPLACE_CATALOG_TITLE, OutgoingChangesKeys.MARKETPLACE_CATALOG_SUBTITLE));
			}

		}
		else{
			// Branding is added without looking at revision1's branding, so even a null branding
			// is reported.
			res.add(new VersionedModelObjectChanges(MarketplaceKeys.MARKETPLACE_ICON_64,
					OutgoingChangesKeys.MARKETPLACE_BRANDING_TITLE, OutgoingChangesKeys.MARKETPLACE_BRANDING_SUBTITLE));
			if(revision1.getIncludedMarketplaces() != null){
				res.add(new VersionedModelObjectChanges(MarketplaceKeys.MARKETPLACE_ICON_64,
						OutgoingChangesKeys.MARKETPLACE_INCLUDED_MARKETPLACES_TITLE, OutgoingChangesKeys.MARKETPLACE_INCLUDED_MARKETPLACES_SUBTITLE));
			}

			// the catalog only counts as a change when it differs from the default settings
			MarketplaceCatalog catalog = revision1.getCatalog();
			// A missing catalog is not reported. The defaults are
			// mode EXCLUDE_ITEMS_IN_SET, no inclusion-mode software and auto-fill of the featured
			// list on. Any one deviation reports the catalog.
			if(catalog != null && (catalog.getMode() != SecureCatalogSoftwareSetMode.EXCLUDE_ITEMS_IN_SET ||
					catalog.getSoftwareForInclusionMode() != null ||
					!catalog.shouldAutoFillFeaturedList())){
				// Example: mode EXCLUDE_ITEMS_IN_SET, no inclusion software and auto-fill off
				// fails only the last test, yet that is enough to add the catalog entry.
				res.add(new VersionedModelObjectChanges(MarketplaceKeys.MARKETPLACE_ICON_64,
						OutgoingChangesKeys.MARKETPLACE_CATALOG_TITLE, OutgoingChangesKeys.MARKETPLACE_CATALOG_SUBTITLE));
			}
		}
		// Empty when both revisions match in all three areas.
		return res;
	}

}
