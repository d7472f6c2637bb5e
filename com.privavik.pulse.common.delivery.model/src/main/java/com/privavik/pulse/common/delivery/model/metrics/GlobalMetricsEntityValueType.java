package com.privavik.pulse.common.delivery.model.metrics;

/**
 * What is counted. An _ALLTIME value counts since the start; the other counts over the recent period.
 */
public enum GlobalMetricsEntityValueType {
	INSTALL, INSTALL_ALLTIME, UNINSTALL, UNINSTALL_ALLTIME, UPGRADE, UPGRADE_ALLTIME, USAGE, COMMIT, COMMIT_ALLTIME,
	PROMOTE, PROMOTE_ALLTIME, SYNC, SYNC_ALLTIME, DOWNLOAD_START, DOWNLOAD_START_ALLTIME, DOWNLOAD_COMPLETE,
	DOWNLOAD_COMPLETE_ALLTIME
}
