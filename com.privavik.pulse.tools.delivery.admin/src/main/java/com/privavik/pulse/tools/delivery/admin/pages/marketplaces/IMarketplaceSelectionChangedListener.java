package com.privavik.pulse.tools.delivery.admin.pages.marketplaces;

import com.privavik.pulse.common.delivery.model.marketplace.Marketplace;

/**
 * {@link IMarketplaceSelectionChangedListener} listener interface.
 * 
 */
public interface IMarketplaceSelectionChangedListener {

	/**
	 * Fired each time marketplace selection has been made.
	 * 
	 * @param newContainer
	 *            Marketplace currently being selected.
	 */
	public void selectionChanged(Marketplace newContainer);
}
