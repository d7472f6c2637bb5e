package com.privavik.pulse.server.delivery.model;

import com.privavik.pulse.common.delivery.model.metrics.GlobalMetricsEntityValueType;

/**
 * Type of metric coming in from client side.
 * 
 *
 */
public enum PersistentMetricType {
	/** Install */
	INSTALL(GlobalMetricsEntityValueType.INSTALL, GlobalMetricsEntityValueType.INSTALL_ALLTIME), 
	/** Uninstall */
	UNINSTALL(GlobalMetricsEntityValueType.UNINSTALL, GlobalMetricsEntityValueType.UNINSTALL_ALLTIME), 
	/** Upgrade */
	UPGRADE(GlobalMetricsEntityValueType.UPGRADE, GlobalMetricsEntityValueType.UPGRADE_ALLTIME), 
	/** Usage */
	USAGE(GlobalMetricsEntityValueType.USAGE, null),
	/** Commit configuration */
	COMMIT(GlobalMetricsEntityValueType.COMMIT, GlobalMetricsEntityValueType.COMMIT_ALLTIME),
	/** Promote configuration */
	PROMOTE(GlobalMetricsEntityValueType.PROMOTE, GlobalMetricsEntityValueType.PROMOTE_ALLTIME),
	/** configuration pull */
	SYNC(GlobalMetricsEntityValueType.SYNC, GlobalMetricsEntityValueType.SYNC_ALLTIME),
	/** download start */
	DOWNLOAD_START(GlobalMetricsEntityValueType.DOWNLOAD_START, GlobalMetricsEntityValueType.DOWNLOAD_START_ALLTIME),
	/** download complete */
	DOWNLOAD_COMPLETE(GlobalMetricsEntityValueType.DOWNLOAD_COMPLETE, GlobalMetricsEntityValueType.DOWNLOAD_COMPLETE_ALLTIME);
	
	/**
	 * from() compares this field by identity and returns the first constant that matches, so each
	 * constant needs a distinct global type.
	 */
	private GlobalMetricsEntityValueType globalType;

	/**
	 * This is null for USAGE, which has no all-time counterpart, so callers of
	 * getGlobalTypeAllTime() must handle null.
	 */
	private GlobalMetricsEntityValueType globalAllTimeType;

	PersistentMetricType(GlobalMetricsEntityValueType globalType, GlobalMetricsEntityValueType globalAllTimeType) {
		this.globalType = globalType;
		this.globalAllTimeType = globalAllTimeType;
	}
	
	/**
	 * Returns the global entity metrics matching value type.
	 * 
	 * @return global entity metrics type
	 */
	public GlobalMetricsEntityValueType getGlobalType() {
		return globalType;
	}
	
	/**
	 * Returns the global entity metrics all time matching value type.
	 * 
	 * @return global entity alltime metric type or <code>null</code> if N/A
	 */
	public GlobalMetricsEntityValueType getGlobalTypeAllTime() {
		return globalAllTimeType;
	}
	
	/**
	 * Returns persistent metric matching the given global entity value type.
	 * 
	 * @param type the global entity value type
	 * @return the persistent metric matching the global value type or null if the type is null
	 * @throws IllegalStateException if no persistent metric matches the type
	 */
	public static PersistentMetricType from(GlobalMetricsEntityValueType type) {
		// A null input gives null rather than an exception.
		if (type == null)
			return null;
		// Only globalType is compared. An all-time value such as INSTALL_ALLTIME matches no
		// constant and reaches the throw below.
		for (PersistentMetricType metricType : values()) {
			if (metricType.getGlobalType() == type)
				return metricType;
		}
		throw new IllegalStateException("Unsupport GlobalMetricsEntityValueType found: " + type);
	}
}
