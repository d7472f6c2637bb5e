/*
 * Finds the installer's own folders from system properties and serves or copies what they hold.
 * folder turns a property into a File, and copy does the copying for all four copy methods. copy
 * reports a missing source or an I/O failure as an ERROR status instead of throwing, while getData
 * answers null for anything it cannot open.
 */
package com.privavik.pulse.installer.context.base;

import com.privavik.pulse.installer.context.NamedInputStream;
import com.privavik.pulse.installer.context.TypedContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.internal.p2.core.helpers.FileUtils;

/**
 * Reads from the folders the installer was started with (system properties
 * pulse.installer.directory, by default the installation area, and pulse.settings.directory);
 * the JRE is the installer's jre folder.
 */
public class InstallerDataSourceContextImpl extends TypedContext implements IInstallerDataSourceContext {

	private static final String PLUGIN_ID = "com.privavik.pulse.installer";

	/**
	 * The folder a system property names. A relative path is taken from the configuration area,
	 * where config.ini gives it (the builders write ../../settings, the admin tool's install
	 * ../settings); without the property the installer folder is the installation area.
	 */
	public static File folder(String property) {
		// Only the installer folder has a fallback when its property is unset; any other unset
		// property gives null, which copy reports as an error status.
		String path = System.getProperty(property);
		if (path == null) {
			return "pulse.installer.directory".equals(property) ? area("osgi.install.area") : null;
		}
		File configuration = area("osgi.configuration.area");
		// Example: a value of ../settings with configuration area /opt/app/configuration/ gives
		// /opt/app/configuration/../settings; an absolute value, or no usable configuration area,
		// is used as it stands.
		return new File(path).isAbsolute() || configuration == null ? new File(path) : new File(configuration, path);
	}

	private static File area(String property) {
		String url = System.getProperty(property);
		// Only file: URLs become folders, by dropping the five-character prefix, so file:/opt/app/
		// gives /opt/app/; another scheme or an unset property gives null.
		return url == null || !url.startsWith("file:") ? null : new File(url.substring("file:".length()));
	}

	private static IStatus copy(File source, File target, String what) {
		// A null source means the folder property could not be resolved, and the message then
		// shows null.
		if (source == null || !source.exists()) {
			return new Status(IStatus.ERROR, PLUGIN_ID, "The installer holds no " + what + " (" + source + ")");
		}
		try {
			if (source.isDirectory()) {
				target.mkdirs();
				FileUtils.copy(source, target, new File("."), true);
			} else {
				// A single file needs its parent folder to exist, and an existing target file is
				// replaced.
				target.getParentFile().mkdirs();
				Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			return Status.OK_STATUS;
		} catch (IOException e) {
			return new Status(IStatus.ERROR, PLUGIN_ID, "Unable to copy the " + what + " to " + target, e);
		}
	}

	public NamedInputStream getData(String location) {
		File installer = folder("pulse.installer.directory");
		File file = installer == null ? null : new File(installer, location);
		// A missing installer folder, a missing file or a directory at the location all give null.
		if (file == null || !file.isFile()) {
			return null;
		}
		try {
			// The caller owns the opened stream, and a failure to open it also yields null rather
			// than an exception.
			return new NamedInputStream(file.getName(), file.length(), new FileInputStream(file));
		} catch (IOException e) {
			return null;
		}
	}

	public IStatus copyInstallerFile(String location, File target, IProgressMonitor monitor) {
		File installer = folder("pulse.installer.directory");
		return copy(installer == null ? null : new File(installer, location), target, "file " + location);
	}

	public IStatus copyJRE(File targetDirectory, IProgressMonitor monitor) {
		File installer = folder("pulse.installer.directory");
		return copy(installer == null ? null : new File(installer, "jre"), targetDirectory, "JRE");
	}

	public IStatus copyUninstallerInstallerContents(File targetDirectory, IProgressMonitor monitor) {
		return copy(folder("pulse.installer.directory"), targetDirectory, "installer contents");
	}

	public IStatus copyUninstallerSettingsDirectory(File targetDirectory, IProgressMonitor monitor) {
		return copy(folder("pulse.settings.directory"), targetDirectory, "settings");
	}
}
