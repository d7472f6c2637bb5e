/* Small stand-in for the IntelliJ updater, which no registry serves; written from its callers in this repository. */
package com.intellij.updater;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Applies the patch named by the system property JAR_FILE to an installation. The patch is a zip
 * whose file entries are written over the installation at the same relative paths; files the
 * patch does not hold stay as they are.
 */
public class Runner {

	private static final Logger LOG = Logger.getLogger("com.intellij.updater"); //$NON-NLS-1$

	/** Sends the updater's log to idea_updater.log in the temporary folder. */
	public static void initLogger() {
		try {
			FileHandler handler = new FileHandler(new File(System.getProperty("java.io.tmpdir"), "idea_updater.log").getPath(), true); //$NON-NLS-1$ //$NON-NLS-2$
			handler.setFormatter(new SimpleFormatter());
			LOG.addHandler(handler);
		} catch (IOException e) {
			LOG.log(Level.WARNING, "Cannot open the updater log", e); //$NON-NLS-1$
		}
	}

	public static boolean doInstall(UpdaterUI ui, String destPath) throws IOException, OperationCancelledException {
		File patch = new File(System.getProperty("JAR_FILE")); //$NON-NLS-1$
		File dest = new File(destPath);
		LOG.info("Applying " + patch + " to " + dest); //$NON-NLS-1$ //$NON-NLS-2$
		ui.startProcess("Applying patch " + patch.getName()); //$NON-NLS-1$
		try (ZipFile zip = new ZipFile(patch)) {
			List<ZipEntry> entries = new ArrayList<ZipEntry>();
			List<ValidationResult> conflicts = new ArrayList<ValidationResult>();
			for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements();) {
				ZipEntry entry = e.nextElement();
				if (entry.isDirectory())
					continue;
				File target = new File(dest, entry.getName());
				entries.add(entry);
				if (target.exists() && !target.canWrite())
					conflicts.add(new ValidationResult(entry.getName(), "File is read-only")); //$NON-NLS-1$
			}
			Map<String, ValidationResult.Option> answers = conflicts.isEmpty() ? Collections.<String, ValidationResult.Option> emptyMap() : ui.askUser(conflicts);
			for (ValidationResult conflict : conflicts) {
				if (answers.get(conflict.path) != ValidationResult.Option.IGNORE)
					throw new IOException("Cannot apply patch: " + conflict); //$NON-NLS-1$
			}
			int done = 0;
			for (ZipEntry entry : entries) {
				ui.checkCancelled();
				File target = new File(dest, entry.getName());
				if (!target.exists() || target.canWrite()) {
					ui.setStatus(entry.getName());
					target.getParentFile().mkdirs();
					try (InputStream in = zip.getInputStream(entry)) {
						Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
					}
				}
				ui.setProgress(++done * 100 / entries.size());
			}
		} catch (IOException e) {
			LOG.log(Level.SEVERE, "Patch failed", e); //$NON-NLS-1$
			ui.showError(e);
			throw e;
		}
		LOG.info("Patch applied"); //$NON-NLS-1$
		return true;
	}
}
