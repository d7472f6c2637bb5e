package com.privavik.pulse2.model;

/**
 * The usage metrics a client reports for a blueprint.
 */
public class BlueprintUsageLog {

	public enum Metric {
		EXPLORER_INSTALL_COMPLETE, EXPLORER_INSTALL_FAILED, EXPLORER_UPGRADE_COMPLETE, EXPLORER_UPGRADE_FAILED,
		LEGACY_ONLINE_INSTALL_COMPLETE, LEGACY_OFFLINE_INSTALL_COMPLETE, LEGACY_INSTALL_FAILED,
		SAWC_UPGRADE_COMPLETE, SAWC_UPGRADE_FAILED;

		/**
		 * @return the number the server stores for this metric
		 */
		public int getDBValue() {
			return ordinal() + 1;
		}
	}
}
