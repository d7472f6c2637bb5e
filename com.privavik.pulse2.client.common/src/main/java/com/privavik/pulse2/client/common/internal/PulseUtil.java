package com.privavik.pulse2.client.common.internal;

public class PulseUtil {

	public static final String TARGET_CFG_NAME = "pulse.cfg"; //$NON-NLS-1$

	/**
	 * @return whether an installable unit id names a target configuration: pulse.cfg, or an id
	 *         ending in .pulse.cfg
	 */
	public static boolean isTargetCfgName(String id) {
		return id != null && (id.equals(TARGET_CFG_NAME) || id.endsWith('.' + TARGET_CFG_NAME));
	}
}
