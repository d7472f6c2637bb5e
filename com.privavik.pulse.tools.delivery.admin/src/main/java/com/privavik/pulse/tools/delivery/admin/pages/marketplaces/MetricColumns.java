/*
 * Column set for a two-column metrics table, each constant carrying its header text.
 */
package com.privavik.pulse.tools.delivery.admin.pages.marketplaces;

enum MetricColumns {
	NAME ("Metric"),
	DETAILS ("Details"),
	;
	
	private String header;
	
	private MetricColumns( String header ) {
		this.header = header;
	}
	
	public String getHeader() {
		return header;
	}
}
