/*
 * Records for each blueprint where it is installed and in which p2 profile, in a properties file
 * named after its primary ID under the registry folder. loadEntryFor always returns a new entry,
 * read from the file when it exists, and changes reach disk only through save. ClientBlueprint
 * reads an entry on each query and saves one after an install.
 */
package com.privavik.pulse2.client.common.provisioning.blueprint;

import com.privavik.pulse2.client.common.PulseClientPaths;
import com.privavik.pulse2.common.util.SortedProperties;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Where each blueprint is installed: one properties file per blueprint in the provisioning
 * folder of the configuration.
 */
public class ClientBlueprintRegistry {

	public enum ClientBlueprintInstallState {
		UNKNOWN, INSTALLED, NOT_INSTALLED
	}

	public static class ClientBlueprintRegistryEntry {
		private final File file;
		public String installationFolder;
		public String profileID;
		/**
		 * Starts as UNKNOWN, which is what a blueprint without a registry file reports.
		 */
		public ClientBlueprintInstallState installed = ClientBlueprintInstallState.UNKNOWN;

		ClientBlueprintRegistryEntry(File file) {
			this.file = file;
		}

		public void save() throws IOException {
			// SortedProperties is used so the keys are written in a stable order. A null folder or
			// profile ID is left out, while the state is always written.
			Properties p = new SortedProperties();
			if (installationFolder != null)
				p.setProperty("installationFolder", installationFolder); //$NON-NLS-1$
			if (profileID != null)
				p.setProperty("profileID", profileID); //$NON-NLS-1$
			p.setProperty("installed", installed.name()); //$NON-NLS-1$
			// Creates the registry folder on first save; the file is overwritten as a whole.
			file.getParentFile().mkdirs();
			try (OutputStream out = new FileOutputStream(file)) {
				p.store(out, null);
			}
		}
	}

	static File getFolder() {
		return new File(PulseClientPaths.getInstance().getConfigurationDirectory(), "com.privavik.pulse2.client.common.provisioning/registry"); //$NON-NLS-1$
	}

	public static ClientBlueprintRegistryEntry loadEntryFor(ClientBlueprint blueprint) {
		ClientBlueprintRegistryEntry entry = new ClientBlueprintRegistryEntry(new File(getFolder(), blueprint.getPrimaryID() + ".properties")); //$NON-NLS-1$
		if (entry.file.exists()) {
			Properties p = new Properties();
			try (InputStream in = new FileInputStream(entry.file)) {
				p.load(in);
				entry.installationFolder = p.getProperty("installationFolder"); //$NON-NLS-1$
				entry.profileID = p.getProperty("profileID"); //$NON-NLS-1$
				// A missing state key reads as UNKNOWN, and an unknown state name throws
				// IllegalArgumentException, which the catch handles.
				entry.installed = ClientBlueprintInstallState.valueOf(p.getProperty("installed", "UNKNOWN")); //$NON-NLS-1$ //$NON-NLS-2$
			} catch (IOException | IllegalArgumentException e) {
				// Any read or parse failure falls back to UNKNOWN. The folder and profile ID may
				// already have been set when valueOf is what failed.
				entry.installed = ClientBlueprintInstallState.UNKNOWN;
			}
		}
		return entry;
	}

	static void deleteEntryFor(ClientBlueprint blueprint) {
		// A missing file is ignored, because File.delete only reports failure through its return
		// value and that value is not used.
		new File(getFolder(), blueprint.getPrimaryID() + ".properties").delete(); //$NON-NLS-1$
	}
}
