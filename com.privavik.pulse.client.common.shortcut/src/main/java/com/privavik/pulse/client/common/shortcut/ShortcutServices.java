package com.privavik.pulse.client.common.shortcut;

import com.privavik.pulse.client.delivery.platform.linux.LinuxShortcutServices;
import com.privavik.pulse.client.delivery.platform.shortcut.AbstractShortcutServices;
import com.privavik.pulse.client.delivery.platform.shortcut.IShortcutServices;
import com.privavik.pulse.client.delivery.platform.standin.StandInShortcutServices;
import com.privavik.pulse2.client.common.PulseClientPaths;

import java.io.File;

/**
 * Gives the shortcut services of the running operating system. Their record of shortcuts is kept
 * in the configuration folder set here.
 */
public class ShortcutServices {

	private static IShortcutServices instance;

	/**
	 * Without a configuration folder set, the client's own is used.
	 */
	public static synchronized IShortcutServices getDefault() {
		if (AbstractShortcutServices.getConfigurationDirectory() == null) {
			File dir = new File(PulseClientPaths.getInstance().getConfigurationDirectory(), "com.privavik.pulse.client.common.shortcut"); //$NON-NLS-1$
			dir.mkdirs();
			setConfigurationDirectory(dir);
		}
		if (instance == null) {
			String os = System.getProperty("os.name").toLowerCase(); //$NON-NLS-1$
			instance = os.contains("linux") ? new LinuxShortcutServices() : new StandInShortcutServices(); //$NON-NLS-1$
		}
		return instance;
	}

	public static void setConfigurationDirectory(File location) {
		AbstractShortcutServices.setConfigurationDirectory(location);
	}
}
