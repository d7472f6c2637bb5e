/*
 * Server-side metric entity kinds, each wrapping the GlobalMetricsEntityType constant of the same
 * name; from turns a global kind back into its constant.
 */
package com.privavik.pulse.server.delivery.model;

import com.privavik.pulse.common.delivery.model.metrics.GlobalMetricsEntityType;

public enum PersistentMetricEntityType {

	/**
	 * Names are persisted as strings in METRIC_ENT, so renaming a constant breaks stored rows
	 * while reordering does not.
	 */
	PACK(GlobalMetricsEntityType.PACK),
	PACK_VERSION(GlobalMetricsEntityType.PACK_VERSION),
	PACKAGE(GlobalMetricsEntityType.PACKAGE),
	LICENSE_GROUP(GlobalMetricsEntityType.LICENSE_GROUP),
	LIBRARY(GlobalMetricsEntityType.LIBRARY),
	LIBRARY_VERSION(GlobalMetricsEntityType.LIBRARY_VERSION),
	PACK_SOFTWARE(GlobalMetricsEntityType.PACK_SOFTWARE),
	LIBRARY_SOFTWARE(GlobalMetricsEntityType.LIBRARY_SOFTWARE),
	GLOBAL_MARKETPLACE(GlobalMetricsEntityType.GLOBAL_MARKETPLACE),
	MARKETPLACE(GlobalMetricsEntityType.MARKETPLACE), 
	PACK_SOFTWARE_MARKETPLACE(GlobalMetricsEntityType.PACK_SOFTWARE_MARKETPLACE),
	LIBRARY_SOFTWARE_MARKETPLACE(GlobalMetricsEntityType.LIBRARY_SOFTWARE_MARKETPLACE),
	ADMIN_CONSOLE(GlobalMetricsEntityType.ADMIN_CONSOLE);
	
	private GlobalMetricsEntityType globalType;
	
	private PersistentMetricEntityType(GlobalMetricsEntityType gmt) {
		globalType = gmt;
	}

	public GlobalMetricsEntityType getGlobalType() {
		return globalType;
	}
	
	/**
	 * Null maps to null; otherwise a linear identity search runs, and a global kind with no
	 * wrapping constant throws IllegalStateException, so each new GlobalMetricsEntityType constant
	 * needs a match here.
	 */
	public static PersistentMetricEntityType from(GlobalMetricsEntityType gmt) {
		if (gmt == null) {
			return null;
		}
		
		for (PersistentMetricEntityType pmet : values()) {
			if (pmet.getGlobalType() == gmt) {
				return pmet;
			}
		}
		
		throw new IllegalStateException("Unsupport GlobalMetricsEntityTypes found: " + gmt);
	}
	
}
