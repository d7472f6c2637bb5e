package com.privavik.pulse.common.delivery.installer.install;

import com.privavik.pulse.common.delivery.installer.PackageActivityResult;
import com.privavik.pulse.common.delivery.installer.build.PackageBuild;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;

/**
 * A test install of a built package. Once its installer process is set, a thread reads the
 * process output into the installer log, waits for the process to end, deletes the folder it was
 * run from (if one was set) and wakes those waiting on this object. Without a process, the install
 * counts as finished.
 */
public class PackageInstall extends PackageActivityResult {

	private final PackageBuild build;
	private Process process;
	private File cleanupOnProcessExit;
	private boolean finished;

	public PackageInstall(PackageBuild build) {
		super(build.getDeliveryPackage(), build.getBuildContext());
		this.build = build;
	}

	public PackageBuild getBuild() {
		return build;
	}

	public synchronized void setCleanupOnProcessExit(File folder) {
		this.cleanupOnProcessExit = folder;
	}

	public synchronized boolean hasFinished() {
		return finished || process == null;
	}

	public synchronized void setProcess(final Process process) {
		this.process = process;
		Thread watcher = new Thread("Installer of " + getDeliveryPackage().getId()) { //$NON-NLS-1$
			@Override
			public void run() {
				try (InputStream in = process.getInputStream()) {
					byte[] buffer = new byte[4096];
					int read;
					while ((read = in.read(buffer)) != -1)
						DeliveryLog.installer().fine(new String(buffer, 0, read));
				} catch (IOException e) {
					DeliveryLog.installer().log(Level.FINE, "Installer output ended", e); //$NON-NLS-1$
				}
				try {
					process.waitFor();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				File folder;
				synchronized (PackageInstall.this) {
					folder = cleanupOnProcessExit;
				}
				if (folder != null)
					delete(folder);
				synchronized (PackageInstall.this) {
					finished = true;
					PackageInstall.this.notifyAll();
				}
			}
		};
		watcher.setDaemon(true);
		watcher.start();
	}

	private static void delete(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children)
				delete(child);
		}
		file.delete();
	}
}
