package com.privavik.pulse.installer.runtime;

import java.io.File;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * Remembers, per user, where each delivered package or tool (by GUID) is installed.
 */
public final class DeliveryCenterRegistry {

	private static final DeliveryCenterRegistry INSTANCE = new DeliveryCenterRegistry(
			Preferences.userRoot().node("com/privavik/pulse/deliverycenter/installations"));

	private final Preferences node;

	private DeliveryCenterRegistry(Preferences node) {
		this.node = node;
	}

	public static DeliveryCenterRegistry getInstance() {
		return INSTANCE;
	}

	/**
	 * The recorded folder, or null if the GUID has none.
	 */
	public File getInstallationPath(String guid) {
		String path = node.get(guid, null);
		return path == null ? null : new File(path);
	}

	public void setInstallationPath(String guid, File folder) {
		node.put(guid, folder.getAbsolutePath());
		flush();
	}

	public void removeGuid(String guid) {
		node.remove(guid);
		flush();
	}

	private void flush() {
		try {
			node.flush();
		} catch (BackingStoreException e) {
			throw new IllegalStateException("Unable to store the installation registry", e);
		}
	}
}
