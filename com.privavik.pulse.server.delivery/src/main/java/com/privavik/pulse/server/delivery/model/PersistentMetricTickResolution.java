package com.privavik.pulse.server.delivery.model;

/**
 * Tick resolutions.
 * 
 *
 */
public enum PersistentMetricTickResolution {
	
	/** Real time usage resolution */
	REAL_TIME, 
	/**
	 * Only names and declaration order distinguish these constants; they carry no data.
	 */
	WITHIN_DAY, 
	WITHIN_WEEK, 
	WITHIN_MONTH;

}
