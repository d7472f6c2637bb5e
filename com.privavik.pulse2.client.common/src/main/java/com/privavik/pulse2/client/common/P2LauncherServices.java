package com.privavik.pulse2.client.common;

import java.io.File;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.equinox.p2.engine.IProfile;

/**
 * Where the launcher of an installed profile is: its executable and its ini file, from the
 * profile's launcher name (property eclipse.launcher.name, default "eclipse").
 */
public class P2LauncherServices {

	public static final String PROP_LAUNCHER_NAME = "eclipse.launcher.name"; //$NON-NLS-1$

	private static final P2LauncherServices instance = new P2LauncherServices();

	public static P2LauncherServices getDefault() {
		return instance;
	}

	private String getLauncherName(IProfile profile) {
		String name = profile.getProperty(PROP_LAUNCHER_NAME);
		return name != null ? name : "eclipse"; //$NON-NLS-1$
	}

	/**
	 * @return the executable's path relative to the install folder
	 */
	public String getExecutableFilename(IProfile profile, IProgressMonitor monitor) {
		String name = getLauncherName(profile);
		if (Platform.OS_WIN32.equals(Platform.getOS()))
			return name + ".exe"; //$NON-NLS-1$
		if (Platform.OS_MACOSX.equals(Platform.getOS()))
			return name + ".app/Contents/MacOS/" + name; //$NON-NLS-1$
		return name;
	}

	public File getLauncherConfigurationFile(IProfile profile) {
		File installFolder = new File(profile.getProperty(IProfile.PROP_INSTALL_FOLDER));
		String name = getLauncherName(profile);
		if (Platform.OS_MACOSX.equals(Platform.getOS()))
			return new File(installFolder, name + ".app/Contents/MacOS/" + name + ".ini"); //$NON-NLS-1$ //$NON-NLS-2$
		return new File(installFolder, name + ".ini"); //$NON-NLS-1$
	}
}
