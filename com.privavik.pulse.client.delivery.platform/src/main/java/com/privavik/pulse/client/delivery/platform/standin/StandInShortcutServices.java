package com.privavik.pulse.client.delivery.platform.standin;

import com.privavik.pulse.client.delivery.platform.linux.LinuxShortcutServices;
import com.privavik.pulse.client.delivery.platform.shortcut.ShortcutDefinition;

import java.io.File;

/**
 * Shortcut services for Windows and macOS, whose shortcut facilities (.lnk files, application
 * bundles) this build lacks: the bookkeeping runs, but no shortcut file is made.
 */
public class StandInShortcutServices extends LinuxShortcutServices {

	@Override
	public String getBinaryPropertySuffix() {
		return System.getProperty("os.name").toLowerCase().contains("win") ? "win32" : "macosx"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}

	@Override
	protected File createShortcutFile(ShortcutDefinition definition) {
		return null;
	}
}
