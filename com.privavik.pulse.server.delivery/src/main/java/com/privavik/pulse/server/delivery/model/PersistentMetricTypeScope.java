package com.privavik.pulse.server.delivery.model;

/**
 * Annotates the type of origin of a metric.
 * 
 *
 */
public enum PersistentMetricTypeScope {

	/** Numbers coming in from installer scope */
	FROM_INSTALLER, 

	/** Numbers coming in from package runtime scope */
	FROM_PACKAGE_RUNTIME, 

	/** Numbers coming in from Portal scope */
	FROM_PORTAL,
	
	/** Numbers provided by an administration tool */
	FROM_ADMIN_TOOL;

}
