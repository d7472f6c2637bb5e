/*
 * Collects a cache directory and an install directory, canonicalizing each path as it is set, and
 * checks both before the flow performs the step. validate requires each path to be non-empty and
 * absolute. It tests the cache directory first, so when both are wrong only the cache problem is
 * reported. transition and isLongRunning both hand this object to the flow, which reads the two
 * paths back through the getters.
 */
package com.privavik.pulse2.client.common.launcher.transition;

import com.privavik.pulse2.client.common.launcher.State;
import com.privavik.pulse2.client.common.launcher.TransitionFailedException;
import com.privavik.pulse2.client.common.launcher.internal.LauncherFlow;

import java.io.File;
import java.io.IOException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class ConfigureInstallationTransition extends AbstractTransition {

	private String cacheDirectory;
	private String installDirectory;

	public ConfigureInstallationTransition(LauncherFlow flow, State origin) {
		super(flow, origin, true);
	}

	public String getCacheDirectory() {
		return this.cacheDirectory;
	}

	/**
	 * The path is stored already canonical, so getCacheDirectory returns the resolved form; for
	 * example "cache" with working directory /home/u becomes /home/u/cache.
	 */
	public void setCacheDirectory(String cacheDirectory) {
		this.cacheDirectory = normalizePath(cacheDirectory);
	}

	public String getInstallDirectory() {
		return installDirectory;
	}

	public void setInstallDirectory(String installDirectory) {
		this.installDirectory = normalizePath(installDirectory);
	}

	/**
	 * Null is returned unchanged. If canonical resolution throws IOException, the given string is
	 * kept as it was, so a relative path can survive here and is then rejected by isValid.
	 */
	private String normalizePath(String path) {
		if (path != null) {
			try {
				path = new File(path).getCanonicalPath();
			} catch(IOException e) { /* ignore */
			}
		}
		return path;
	}

	public State transition(IProgressMonitor monitor)
			throws TransitionFailedException {
		return getFlow().transition(this, monitor);
	}

	@Override
	public IStatus validate() {
		if (this.cacheDirectory == null || this.cacheDirectory.length() == 0) {
			return createInvalidStatus("The cache path must be specified.");
		}
		IStatus cacheStatus = isValid(new File(this.cacheDirectory));
		if (!cacheStatus.isOK()) {
			return cacheStatus;
		}

		if (this.installDirectory == null
				|| this.installDirectory.length() == 0) {
			return createInvalidStatus("The install path must be specified.");
		}
		IStatus installStatus = isValid(new File(this.installDirectory));
		if (!installStatus.isOK()) {
			return installStatus;
		}
		return Status.OK_STATUS;
	}

	/**
	 * Only absoluteness is tested; whether the directory exists or can be written is not checked
	 * here.
	 */
	private IStatus isValid(File file) {
		if (!file.isAbsolute())
			return new Status(
					IStatus.ERROR,
					"com.privavik.pulse2.client.common.exec", "Directory must be absolute [" + file.getPath() + "]"); //$NON-NLS-1$ //$NON-NLS-2$
		return Status.OK_STATUS;
	}

	/**
	 * The flow decides this for the transition; it is not fixed by this class.
	 */
	@Override
	public boolean isLongRunning() {
		return getFlow().isLongRunning(this);
	}
}
