/*
 * Stands in as a download worker whose state reads as initializing, with no artifact, no mirrors,
 * zero progress, -1 for size, rate and bytes downloaded, and an empty strategy name. Its server
 * name is the string looked up under a waiting-message property key, with the English text passed
 * along as the second argument.
 */
package com.privavik.pulse2.client.common.failsafe;

import com.privavik.pulse2.client.common.DelegatingPropertyService;
import com.privavik.pulse2.client.common.download.IPulseDownloadWorker;

import org.eclipse.equinox.p2.metadata.IArtifactKey;

public class FailsafeInitializeDownloadWorkerStatus implements IPulseDownloadWorker {

	public IArtifactKey getArtifactKey() {
		return null;
	}

	public long getCurrentDownloaded() {
		return -1;
	}

	public double getProgress() {
		return 0;
	}

	public double getRate() {
		return -1;
	}

	public String getServerName() {
		return DelegatingPropertyService.getInstance().getStringProperty(
				"com.privavik.pulse.client.waiting.performance.calculation",
				"waiting for performance calculation");
	}

	public DownloadState getDownloadState() {
		return DownloadState.INITIALIZING;
	}

	public String getStrategyName() {
		return "";
	}

	public long getTotalSize() {
		return -1;
	}

	/**
	 * Empty body, so restarting or stopping this worker changes nothing it reports.
	 */
	public void restartDownload() {
	}

	public void forceStop() {
	}

	public boolean hasMirrors() {
		return false;
	}

}
