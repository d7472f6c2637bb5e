package com.privavik.pulse.tools.delivery.admin.pages.marketplaces;

/**
 * {@link IMarketplaceAllowUnmanagedSelectionChangeListener} listener interface.
 * 
 */
public interface IMarketplaceAllowUnmanagedSelectionChangeListener {

	/**
	 * Fired each time checkbox is selected or de-selected.
	 * 
	 * @param newState
	 *            Checkbox selection state.
	 */
	public void selectionChanged(boolean newState);
}
