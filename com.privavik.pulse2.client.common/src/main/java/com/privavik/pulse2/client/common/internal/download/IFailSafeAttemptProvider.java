package com.privavik.pulse2.client.common.internal.download;

/**
 * Offers another place to download from when an attempt failed.
 */
public interface IFailSafeAttemptProvider {

	/**
	 * @return an attempt for the same artifact elsewhere, or null
	 */
	PulseDownloadAttempt.AttemptInstance provideFailSafeAttempt(PulseDownloadAttempt.AttemptInstance failedInstance);
}
