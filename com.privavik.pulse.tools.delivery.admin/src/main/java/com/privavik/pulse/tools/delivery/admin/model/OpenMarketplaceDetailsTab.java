/*
 * Pairs a marketplace with the details tab to open for it, as a selection value; neither part can
 * be changed after construction.
 */
package com.privavik.pulse.tools.delivery.admin.model;

import com.privavik.pulse.common.delivery.model.marketplace.Marketplace;
import com.privavik.pulse.tools.delivery.admin.pages.marketplaces.MarketplaceDetailsPage;

/**
 * Key/value object for selection model of marketplace selection.
 * 
 */
public class OpenMarketplaceDetailsTab {
	private Marketplace marketplace;
	private MarketplaceDetailsPage.Tab tab;

	public OpenMarketplaceDetailsTab(Marketplace marketplace, MarketplaceDetailsPage.Tab tab) {
		// Both checks throw IllegalStateException, so the getters never return null.
		if (marketplace == null)
			throw new IllegalStateException("deliveryPackage cannot be null");
		if (tab == null)
			throw new IllegalStateException("tab cannot be null");
		this.marketplace = marketplace;
		this.tab = tab;
	}

	public Marketplace getMarketplace() {
		return marketplace;
	}

	public MarketplaceDetailsPage.Tab getTab() {
		return tab;
	}
}
