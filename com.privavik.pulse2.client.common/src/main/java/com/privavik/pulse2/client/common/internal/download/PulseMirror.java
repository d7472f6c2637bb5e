package com.privavik.pulse2.client.common.internal.download;

import java.net.URI;

import org.eclipse.core.runtime.IStatus;

/**
 * A host an artifact can be downloaded from, with what is known of its speed.
 */
public abstract class PulseMirror {

	private final boolean primary;

	/**
	 * @param primary whether this is the repository's own location rather than a mirror of it
	 */
	protected PulseMirror(boolean primary) {
		this.primary = primary;
	}

	public boolean isPrimary() {
		return primary;
	}

	public abstract String getHostName();

	public abstract String getServerName();

	public abstract int getInitialRank();

	/**
	 * @return where this mirror holds the given location of the repository
	 */
	public abstract URI getMirrorLocation(URI input);

	public abstract double getRate();

	public abstract boolean hasResultThisVM();

	public abstract boolean isAdministrativelySkipped();

	public abstract boolean isLocal();

	public abstract void reportDownloadAttempt(String feature, IStatus status, String description);

	public abstract void reportPostProcessingFailure(String feature, IStatus status);

	public abstract void reportRate(double rate, long avgDownloadSize);
}
