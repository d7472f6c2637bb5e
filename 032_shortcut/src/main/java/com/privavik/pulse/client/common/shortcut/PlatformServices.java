package com.privavik.pulse.client.common.shortcut;

import com.privavik.pulse.client.delivery.platform.linux.LinuxPlatformServices;
import com.privavik.pulse.client.delivery.platform.standin.StandInPlatformServices;

/**
 * Gives the platform services of the running operating system.
 */
public class PlatformServices {

	private static IPlatformServices instance;

	public static synchronized IPlatformServices getInstance() {
		if (instance == null) {
			String os = System.getProperty("os.name").toLowerCase(); //$NON-NLS-1$
			instance = os.contains("linux") ? new LinuxPlatformServices() : new StandInPlatformServices(); //$NON-NLS-1$
		}
		return instance;
	}
}
