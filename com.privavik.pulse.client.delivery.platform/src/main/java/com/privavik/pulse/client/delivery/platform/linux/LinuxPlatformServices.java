package com.privavik.pulse.client.delivery.platform.linux;

import com.privavik.pulse.client.common.fileutil.ProcessSpawn;
import com.privavik.pulse.client.common.shortcut.PlatformServices;
import com.privavik.pulse.client.common.shortcut.JREDescription;
import com.privavik.pulse.client.delivery.platform.autostart.IAutoStartPlatformServices;
import com.privavik.pulse.client.delivery.platform.internal.DeliveryPackageActivator;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.client.common.provisioning.blueprint.EnvironmentChoice;
import com.privavik.pulse2.model.properties.PropertyScope;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.p2.metadata.Version;

/**
 * Platform services on Linux. The file operations are plain Java and also serve the stand-ins of
 * the other systems. Login items are XDG autostart entries, which the desktop session starts when
 * the user logs in.
 */
public class LinuxPlatformServices extends PlatformServices implements IAutoStartPlatformServices {

	private static final String[] JVM_FOLDERS = { "/usr/lib/jvm", "/usr/java", "/opt/java" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

	/**
	 * Writes the autostart entry NAME.desktop (in $XDG_CONFIG_HOME/autostart, else
	 * ~/.config/autostart) that runs the program: a program file of that path, else the command
	 * line. Without a name the entry is named after the program.
	 */
	public void addLoginItem(String name, String programName) throws IOException {
		String label = getAutoStartName(name, programName);
		File entry = getAutoStartEntry(label);
		entry.getParentFile().mkdirs();
		String exec = isProgramFile(programName) ? quoteExecArgument(programName) : programName;
		Files.write(entry.toPath(), ("[Desktop Entry]\nType=Application\nName=" + label + "\nExec=" + exec + "\n").getBytes(StandardCharsets.UTF_8)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	/**
	 * Deletes the autostart entry that addLoginItem wrote for the name and program.
	 */
	public void removeLoginItem(String name, String programName) throws IOException {
		Files.deleteIfExists(getAutoStartEntry(getAutoStartName(name, programName)).toPath());
	}

	/** The autostart entry of a name: NAME.desktop. */
	private static File getAutoStartEntry(String name) {
		String config = System.getenv("XDG_CONFIG_HOME"); //$NON-NLS-1$
		File folder = new File(config != null && config.length() > 0 ? new File(config) : new File(System.getProperty("user.home"), ".config"), "autostart"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		return new File(folder, name + ".desktop"); //$NON-NLS-1$
	}

	/** The name of the autostart entry: the name, else the program's, with '_' for what a file name can't hold. */
	private static String getAutoStartName(String name, String programName) {
		if (name == null || name.length() == 0)
			name = new File(isProgramFile(programName) ? programName : programName.trim().split("\\s+")[0]).getName(); //$NON-NLS-1$
		return name.replaceAll("[^A-Za-z0-9._-]", "_"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** Whether the program is a program file of that path, else a command line. */
	private static boolean isProgramFile(String programName) {
		return new File(programName).isFile();
	}

	/**
	 * One argument of an entry's Exec line in double quotes: '"', '`', '$' and '\\' get a
	 * backslash, and each backslash is doubled again as the entry's values want.
	 */
	private static String quoteExecArgument(String argument) {
		StringBuilder sb = new StringBuilder("\""); //$NON-NLS-1$
		for (char c : argument.toCharArray()) {
			if (c == '"' || c == '`' || c == '$' || c == '\\')
				sb.append("\\\\"); //$NON-NLS-1$
			sb.append(c == '\\' ? "\\\\" : String.valueOf(c)); //$NON-NLS-1$
		}
		return sb.append('"').toString();
	}

	public void exec(File directory, List<String> command) throws IOException {
		new ProcessSpawn().spawn(directory, command);
	}

	public void exec(File directory, String[] command) throws IOException {
		exec(directory, Arrays.asList(command));
	}

	/**
	 * Linux needs no native library: processes are started from Java.
	 */
	public void loadLibraries() {
	}

	public boolean deleteAll(File file, IProgressMonitor monitor) {
		if (monitor == null)
			monitor = new NullProgressMonitor();
		if (monitor.isCanceled())
			throw new OperationCanceledException();
		boolean ok = true;
		if (file.isDirectory() && !Files.isSymbolicLink(file.toPath())) {
			File[] children = file.listFiles();
			if (children != null)
				for (File child : children)
					ok &= deleteAll(child, monitor);
		}
		return file.delete() && ok || !file.exists();
	}

	public void copyFile(File from, File to, IProgressMonitor monitor) throws IOException {
		if (to.getParentFile() != null)
			to.getParentFile().mkdirs();
		Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
	}

	public void copyAll(File fromDir, File toDir, FileFilter filter, IProgressMonitor monitor) throws IOException {
		if (monitor == null)
			monitor = new NullProgressMonitor();
		File[] children = fromDir.listFiles();
		if (children == null)
			return;
		toDir.mkdirs();
		for (File child : children) {
			if (monitor.isCanceled())
				throw new OperationCanceledException();
			if (filter != null && !filter.accept(child))
				continue;
			if (child.isDirectory())
				copyAll(child, new File(toDir, child.getName()), filter, monitor);
			else
				copyFile(child, new File(toDir, child.getName()), monitor);
		}
	}

	public void depthFirstVisit(File root, FileVisitor visitor, IProgressMonitor monitor) throws InterruptedException {
		if (monitor == null)
			monitor = new NullProgressMonitor();
		if (monitor.isCanceled())
			throw new InterruptedException();
		File[] children = root.isDirectory() ? root.listFiles() : null;
		if (children != null)
			for (File child : children)
				depthFirstVisit(child, visitor, monitor);
		visitor.handle(root, monitor);
	}

	public long calculateDiskUsage(File file) {
		if (!file.isDirectory())
			return file.length();
		long total = 0;
		File[] children = file.listFiles();
		if (children != null)
			for (File child : children)
				total += Files.isSymbolicLink(child.toPath()) ? 0 : calculateDiskUsage(child);
		return total;
	}

	/**
	 * Runs the system's 7z on a copy of the archive's bytes.
	 */
	public IStatus extract7z(File archive, long offset, long length, File toDir, IProgressMonitor monitor) {
		File part = archive;
		try {
			if (offset != 0 || length != archive.length()) {
				part = File.createTempFile("extract", ".7z"); //$NON-NLS-1$ //$NON-NLS-2$
				try (java.io.RandomAccessFile in = new java.io.RandomAccessFile(archive, "r"); //$NON-NLS-1$
						java.io.OutputStream out = Files.newOutputStream(part.toPath())) {
					in.seek(offset);
					byte[] buffer = new byte[65536];
					long left = length;
					int read;
					while (left > 0 && (read = in.read(buffer, 0, (int) Math.min(buffer.length, left))) > 0) {
						out.write(buffer, 0, read);
						left -= read;
					}
				}
			}
			toDir.mkdirs();
			Process p = new ProcessBuilder("7z", "x", "-y", "-o" + toDir.getAbsolutePath(), part.getAbsolutePath()).redirectErrorStream(true) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
					.redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
			int rc = p.waitFor();
			return rc == 0 ? Status.OK_STATUS : new Status(IStatus.ERROR, DeliveryPackageActivator.PLUGIN_ID, "7z exited with " + rc); //$NON-NLS-1$
		} catch (IOException e) {
			return new Status(IStatus.ERROR, DeliveryPackageActivator.PLUGIN_ID, "Could not extract " + archive, e); //$NON-NLS-1$
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return Status.CANCEL_STATUS;
		} finally {
			if (part != archive)
				part.delete();
		}
	}

	public List<File> getCommonDirectories() {
		List<File> dirs = new ArrayList<File>();
		for (String path : new String[] { "/", "/bin", "/boot", "/dev", "/etc", "/home", "/lib", "/opt", "/proc", "/sbin", "/sys", "/tmp", "/usr", "/var" }) //$NON-NLS-1$
			dirs.add(new File(path));
		dirs.add(new File(System.getProperty("user.home"))); //$NON-NLS-1$
		return dirs;
	}

	/**
	 * Looks for java in the usual JVM folders and asks each for its version.
	 */
	public SortedSet<JREDescription> getAvailableSystemJREs(IProgressMonitor monitor) {
		SortedSet<JREDescription> jres = new TreeSet<JREDescription>();
		for (String folder : JVM_FOLDERS) {
			File[] homes = new File(folder).listFiles();
			if (homes == null)
				continue;
			for (File home : homes) {
				File java = new File(home, "bin/java"); //$NON-NLS-1$
				if (java.canExecute() && !Files.isSymbolicLink(home.toPath())) {
					JREDescription description = describe(java);
					if (description != null)
						jres.add(description);
				}
			}
		}
		return jres;
	}

	private JREDescription describe(File java) {
		try {
			Process p = new ProcessBuilder(java.getAbsolutePath(), "-XshowSettings:properties", "-version").redirectErrorStream(true).start(); //$NON-NLS-1$ //$NON-NLS-2$
			String out = new String(p.getInputStream().readAllBytes());
			if (!p.waitFor(30, TimeUnit.SECONDS)) {
				p.destroy();
				return null;
			}
			String version = value(out, "java.version"); //$NON-NLS-1$
			String arch = value(out, "os.arch"); //$NON-NLS-1$
			if (version == null)
				return null;
			String[] parts = version.replace('_', '.').replace('-', '.').split("\\."); //$NON-NLS-1$
			int major = parts[0].equals("1") && parts.length > 1 ? Integer.parseInt(parts[1]) : Integer.parseInt(parts[0]); //$NON-NLS-1$
			return new JREDescription(java, Version.createOSGi(major, 0, 0), JREDescription.JREArchitecture.fromOSGiString("amd64".equals(arch) ? "x86_64" : arch)); //$NON-NLS-1$ //$NON-NLS-2$
		} catch (IOException | NumberFormatException e) {
			return null;
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return null;
		}
	}

	private static String value(String settings, String key) {
		for (String line : settings.split("\n")) { //$NON-NLS-1$
			line = line.trim();
			if (line.startsWith(key + " = ")) //$NON-NLS-1$
				return line.substring(key.length() + 3).trim();
		}
		return null;
	}

	/**
	 * This machine runs one environment: its own operating system, windowing system and
	 * architecture.
	 */
	public List<EnvironmentChoice> getEnvironmentChoices(ClientBlueprint blueprint, PropertyScope scope) {
		return Collections.singletonList(EnvironmentChoice.current());
	}

	/**
	 * The host name and the hardware addresses of the network interfaces.
	 */
	public String getMachineFingerprint() {
		StringBuilder sb = new StringBuilder();
		try {
			sb.append(InetAddress.getLocalHost().getHostName());
			for (Enumeration<NetworkInterface> e = NetworkInterface.getNetworkInterfaces(); e.hasMoreElements();) {
				byte[] mac = e.nextElement().getHardwareAddress();
				if (mac != null)
					for (byte b : mac)
						sb.append(String.format("%02x", b)); //$NON-NLS-1$
			}
		} catch (IOException e) {
			// what was found so far
		}
		return com.privavik.pulse2.common.util.BinarySignatureService.calculateHexedMD5(sb.toString().getBytes());
	}
}
