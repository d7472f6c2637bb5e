/*
 * Picks the platform services once per process from the os.name property: Linux gets
 * LinuxPlatformServices, every other system gets StandInPlatformServices.
 */
package com.privavik.pulse.client.common.shortcut;

import com.privavik.pulse.client.delivery.platform.linux.LinuxPlatformServices;
import com.privavik.pulse.client.delivery.platform.standin.StandInPlatformServices;

/**
 * The platform services of the running operating system.
 */
public abstract class PlatformServices implements IPlatformServices {

	private static PlatformServices instance;

	/**
	 * Synchronized so that concurrent first callers create only one instance; later calls return
	 * the cached one.
	 */
	public static synchronized PlatformServices getInstance() {
		if (instance == null) {
			String os = System.getProperty("os.name").toLowerCase(); //$NON-NLS-1$
			instance = os.contains("linux") ? new LinuxPlatformServices() : new StandInPlatformServices(); //$NON-NLS-1$
		}
		return instance;
	}
}
