package com.privavik.pulse2.client.common.internal.download;

import java.util.List;

/**
 * Chooses which request to download next, and from where.
 */
public interface IDownloadPhaseStrategy {

	String getName();

	/**
	 * @return the next attempt to make, or null when none is left
	 */
	PulseDownloadAttempt getNextRequestToAttempt(List<PulseDownloadRequest> requests);

	IFailSafeAttemptProvider getFailsafeAttemptProvider();

	void setFailsafeAttemptProvider(IFailSafeAttemptProvider provider);
}
