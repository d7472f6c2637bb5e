package com.privavik.pulse.installer.runtime;

import java.io.File;

import org.eclipse.core.runtime.Platform;

/**
 * Facts about the operating system the installer runs on.
 */
public final class OSServices {

	private OSServices() {
	}

	public static File getUserHome() {
		return new File(System.getProperty("user.home"));
	}

	/**
	 * True on Windows Vista (version 6.0) and later.
	 */
	public static boolean isWindowsVistaOrLater() {
		if (!Platform.OS_WIN32.equals(Platform.getOS())) {
			return false;
		}
		String version = System.getProperty("os.version", "0");
		int dot = version.indexOf('.');
		try {
			return Integer.parseInt(dot < 0 ? version : version.substring(0, dot)) >= 6;
		} catch (NumberFormatException e) {
			return false;
		}
	}
}
