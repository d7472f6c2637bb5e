package com.privavik.pulse.tools.delivery.admin.pages.marketplaces;

import com.privavik.pulse.common.delivery.model.ModelObject;
import com.privavik.pulse.common.delivery.model.marketplace.MarketplaceCatalogSoftware;

/**
 * {@link IMarketplaceCatalogSelectionChangeListener} listener interface.
 * 
 */
public interface IMarketplaceCatalogSelectionChangeListener {

	/**
	 * Fired each time catalog selection has been made.
	 * 
	 * @param previous
	 *            Previously selected catalog.
	 * @param current
	 *            Currently selected catalog.
	 */
	public void selectionChanged(ModelObject previous, MarketplaceCatalogSoftware current);
}
