/*
 * Immutable name/value pair holding one row of the marketplace metrics table.
 */
package com.privavik.pulse.tools.delivery.admin.pages.marketplaces;

class MarketplaceMetric {
	
	public final String name;
	public final String value;
	
	
	public MarketplaceMetric(String name, String value) {
		this.name = name;
		this.value = value;
	}
	
}
