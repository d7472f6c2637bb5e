package com.privavik.pulse2.client.common.launcher;

/**
 * Built-in properties published by the launcher base.
 */
public interface ILauncherProperties {
	/**
	 * URL of the Pulse server we are connected to. Null if not in networked
	 * mode.
	 */
	public static final String SERVER_URL = "pulse.server.url"; //$NON-NLS-1$
}
