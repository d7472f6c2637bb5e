package com.privavik.pulse2.client.common.internal.download;

import java.io.IOException;

/**
 * A download that received nothing for too long, or far slower than the workers' threshold.
 */
public class DownloadStalledException extends IOException {

	private static final long serialVersionUID = 1L;

	public DownloadStalledException(String message) {
		super(message);
	}
}
