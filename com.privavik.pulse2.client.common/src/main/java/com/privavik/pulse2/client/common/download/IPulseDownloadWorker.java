package com.privavik.pulse2.client.common.download;

import org.eclipse.equinox.p2.metadata.IArtifactKey;

/**
 * What one download worker is doing, for progress display, and how to steer it.
 */
public interface IPulseDownloadWorker {

	enum DownloadState {
		INITIALIZING, DOWNLOADING, STALLED, FINISHED, FAILED
	}

	IArtifactKey getArtifactKey();

	long getCurrentDownloaded();

	long getTotalSize();

	/**
	 * @return the share done, from 0 to 1
	 */
	double getProgress();

	/**
	 * @return bytes per second, or a negative number while unknown
	 */
	double getRate();

	String getServerName();

	String getStrategyName();

	DownloadState getDownloadState();

	boolean hasMirrors();

	void restartDownload();

	void forceStop();
}
