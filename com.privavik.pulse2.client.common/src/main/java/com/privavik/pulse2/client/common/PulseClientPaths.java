package com.privavik.pulse2.client.common;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/**
 * The folders of the client: configuration, caches, profiles and the launcher, all below one base
 * folder. The base is the one given to initializeDirect, else the one the system property
 * {@link #BASEDIR_OVERRIDE} names, else the per-user folder of the older layout (legacy mode).
 */
public class PulseClientPaths {

	public static final String BASEDIR_OVERRIDE = "com.privavik.pulse.client.basedir.location.override"; //$NON-NLS-1$
	public static final String COMMON_CACHE_LOCATION = "com.privavik.pulse.client.common.cache.location"; //$NON-NLS-1$
	public static final String COEXISTENT_EXPLORER = "com.privavik.pulse.client.coexistent.explorer"; //$NON-NLS-1$

	/** The system properties that carry client paths to a launched profile. */
	public static final String[] CLIENT_PATH_PROPERTIES = { BASEDIR_OVERRIDE, COMMON_CACHE_LOCATION };

	private static final List<String> BAD_LOCATIONS = Arrays.asList("/", "/bin", "/boot", "/dev", "/etc", "/lib", //$NON-NLS-1$
			"/proc", "/sbin", "/sys", "/usr", "/var", "/System", "/Library"); //$NON-NLS-1$

	private static PulseClientPaths instance;

	private final File baseDirectory;
	private final boolean legacyMode;

	private PulseClientPaths(File baseDirectory, boolean legacyMode) {
		this.baseDirectory = baseDirectory;
		this.legacyMode = legacyMode;
	}

	public static synchronized PulseClientPaths getInstance() {
		if (instance == null) {
			String override = System.getProperty(BASEDIR_OVERRIDE);
			if (override != null)
				instance = new PulseClientPaths(new File(override), false);
			else
				instance = new PulseClientPaths(new File(System.getProperty("user.home"), ".pulse2"), true); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return instance;
	}

	public static synchronized void initializeDirect(File baseDirectory) {
		instance = new PulseClientPaths(baseDirectory, false);
	}

	public static synchronized boolean isInitialized() {
		return instance != null;
	}

	/**
	 * A file-system root, a system folder or a Windows system folder is no place to install to.
	 */
	public static boolean isKnownBadLocation(File location) {
		File file;
		try {
			file = location.getCanonicalFile();
		} catch (IOException e) {
			file = location.getAbsoluteFile();
		}
		if (file.getParentFile() == null)
			return true;
		String path = file.getPath().replace('\\', '/');
		if (BAD_LOCATIONS.contains(path))
			return true;
		String windir = System.getenv("windir"); //$NON-NLS-1$
		return windir != null && path.toLowerCase().startsWith(windir.replace('\\', '/').toLowerCase());
	}

	/**
	 * A folder that the user may not write to, such as one below the system's program folders, is
	 * typically restricted; the nearest existing folder of the location decides.
	 */
	public static boolean isRestrictedLocation(File location) throws IOException {
		File existing = location.getCanonicalFile();
		while (existing != null && !existing.exists())
			existing = existing.getParentFile();
		return existing != null && !Files.isWritable(existing.toPath());
	}

	public boolean isLegacyMode() {
		return legacyMode;
	}

	public boolean isCoexistentPulseExplorer() {
		return Boolean.getBoolean(COEXISTENT_EXPLORER);
	}

	public File getBaseDirectory() {
		return baseDirectory;
	}

	public File getConfigurationDirectory() {
		return new File(baseDirectory, "configuration"); //$NON-NLS-1$
	}

	public File getCacheBaseDirectory() {
		String common = System.getProperty(COMMON_CACHE_LOCATION);
		return common != null ? new File(common) : new File(baseDirectory, "cache"); //$NON-NLS-1$
	}

	public File getSharedCacheDirectory() {
		return new File(getCacheBaseDirectory(), "shared"); //$NON-NLS-1$
	}

	public File getProfilesBaseDirectory() {
		return new File(baseDirectory, "profiles"); //$NON-NLS-1$
	}

	public File getCommonBaseDirectory() {
		return new File(baseDirectory, "common"); //$NON-NLS-1$
	}

	public File getLauncherBaseDirectory() {
		return new File(baseDirectory, "launcher"); //$NON-NLS-1$
	}

	/**
	 * @return the folder the running launcher was installed in, else {@link #getLauncherBaseDirectory()}
	 */
	public File getActualLauncherBaseDirectory() {
		String home = System.getProperty("eclipse.home.location"); //$NON-NLS-1$
		if (home != null && home.startsWith("file:")) //$NON-NLS-1$
			return new File(home.substring("file:".length())); //$NON-NLS-1$
		return getLauncherBaseDirectory();
	}

	public File getLogsDirectory() {
		return new File(baseDirectory, "logs"); //$NON-NLS-1$
	}

	/**
	 * @return the per-user file that names the base folder of the client installed last
	 */
	public File getDefaultLocatorFile() {
		return new File(System.getProperty("user.home"), ".pulse2.locator"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public boolean isDefaultLocatorFilePointingToThisInstall() {
		File locator = getDefaultLocatorFile();
		try {
			return locator.exists() && new File(new String(java.nio.file.Files.readAllBytes(locator.toPath()), "UTF-8").trim()) //$NON-NLS-1$
					.getCanonicalFile().equals(baseDirectory.getCanonicalFile());
		} catch (IOException e) {
			return false;
		}
	}
}
