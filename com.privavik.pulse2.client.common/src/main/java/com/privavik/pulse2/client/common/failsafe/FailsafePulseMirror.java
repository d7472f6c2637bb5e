package com.privavik.pulse2.client.common.failsafe;

import com.privavik.pulse2.client.common.internal.download.PulseMirror;

import java.net.URI;

import org.eclipse.core.runtime.IStatus;

/**
 * Mirror for failsafe downloads. It keeps a running rate average seeded by the sampled download,
 * and its report methods record nothing.
 */
public class FailsafePulseMirror extends PulseMirror {
	private double rate;

	public FailsafePulseMirror() {
		super(false);
	}

	public String getHostName() {
		return "failsafe repository";
	}

	public int getInitialRank() {
		return 0;
	}

	public URI getMirrorLocation(URI input) {
		// the failsafe location is already the full path
		return input;
	}

	public double getRate() {
		// report only a small fraction of the measured rate
		return .05 * rate;
	}

	public boolean hasResultThisVM() {
		return true;
	}

	public boolean isAdministrativelySkipped() {
		return false;
	}

	public boolean isLocal() {
		return false;
	}

	public void reportDownloadAttempt(String feature, IStatus status,
			String description) {
	}

	public void reportPostProcessingFailure(String feature, IStatus status) {
	}

	public void reportRate(double rate, long avgDownloadSize) {
		// weighted running average, the new rate counts for one fifth
		this.rate = (4 * this.rate + rate) / 5;
		avgDownloadSize = (4 * avgDownloadSize + avgDownloadSize) / 5;
	}

	@Override
	public String toString() {
		return "failsafe repository";
	}

	/**
	 * Overwrites any running average. After rate 100, reportRate(200) gives 120, and getRate then
	 * returns 6.
	 */
	public void setInitialRate(double rate) {
		// start from the measured download rate
		this.rate = rate;
	}

	public String getServerName() {
		return "failsafe repository";
	}
}
