/*
 * Fetches an attempt instance's location over a URLConnection into the context's file and
 * publishes progress (bytes, total, rate, state) in volatile fields that other threads read
 * through the getters. Other threads may call restartDownload, which reopens the connection and
 * rewrites the file from its first byte, or forceStop, which ends the download with a cancel
 * status. A read timeout becomes a DownloadStalledException.
 */
package com.privavik.pulse2.client.common.internal.download;

import com.privavik.pulse2.client.common.download.IPulseDownloadWorker.DownloadState;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.ecf.core.security.Callback;
import org.eclipse.ecf.core.security.IConnectContext;
import org.eclipse.ecf.core.security.NameCallback;
import org.eclipse.ecf.core.security.ObjectCallback;
import org.eclipse.equinox.p2.metadata.IArtifactKey;

/**
 * Downloads attempts into the context's file and reports how it goes. A download that receives
 * nothing for {@link #STALL_MILLIS} (times the group's threshold multiplier) is abandoned as
 * stalled.
 */
public class PulseDownloadTransportHandler {

	public static final long STALL_MILLIS = 30000;
	private static final String ID = "com.privavik.pulse2.client.common"; //$NON-NLS-1$

	private final PulseDownloadContext context;
	private final PulseDownloadAttempt attempt;
	/**
	 * The downloading thread writes these fields while other threads read or set them, hence
	 * volatile; total and rate stay -1 until known.
	 */
	private volatile PulseDownloadAttempt.AttemptInstance current;
	private volatile DownloadState state = DownloadState.INITIALIZING;
	private volatile long downloaded;
	private volatile long total = -1;
	private volatile double rate = -1;
	private volatile boolean stopped;
	private volatile boolean restart;

	public PulseDownloadTransportHandler(PulseDownloadContext context, PulseDownloadAttempt attempt) {
		this.context = context;
		this.attempt = attempt;
	}

	private static String credentials(IConnectContext connectContext) {
		if (connectContext == null)
			return null;
		NameCallback name = new NameCallback(""); //$NON-NLS-1$
		ObjectCallback password = new ObjectCallback();
		try {
			connectContext.getCallbackHandler().handle(new Callback[] { name, password });
		} catch (Exception e) {
			return null;
		}
		// Encodes "name:password" in UTF-8 as Base64 for a Basic Authorization header; if the
		// callback handler throws, no header is sent.
		return Base64.getEncoder().encodeToString((name.getName() + ':' + password.getObject()).getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Downloads the attempt's location into the context file.
	 * @return OK when the whole artifact arrived, else an error
	 * @throws DownloadStalledException when the transfer stalls
	 */
	public IStatus download(PulseDownloadAttempt.AttemptInstance instance, IConnectContext connectContext, double thresholdMultiplier)
			throws IOException {
		current = instance;
		do {
			// Every pass, a restart included, resets the byte count and opens a new connection
			// from the start.
			restart = false;
			downloaded = 0;
			state = DownloadState.DOWNLOADING;
			URLConnection connection = instance.getLocation().toURL().openConnection();
			String auth = credentials(connectContext);
			if (auth != null)
				connection.setRequestProperty("Authorization", "Basic " + auth); //$NON-NLS-1$ //$NON-NLS-2$
			// The stall limit scales with the multiplier but never drops below a tenth: a
			// multiplier of 2 gives 60000 ms, and 0.05 or less gives 3000 ms.
			long stallMillis = (long) (STALL_MILLIS * Math.max(thresholdMultiplier, 0.1));
			connection.setReadTimeout((int) stallMillis);
			int code;
			try {
				// A non-HTTP connection reports code 0, so only HTTP responses can fail the status
				// check below.
				code = connection instanceof HttpURLConnection ? ((HttpURLConnection) connection).getResponseCode() : 0;
			} catch (java.net.SocketTimeoutException e) {
				state = DownloadState.STALLED;
				throw new DownloadStalledException("No data from " + instance.getLocation() + " for " + stallMillis + " ms"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
			if (code >= 300) {
				state = DownloadState.FAILED;
				return new Status(IStatus.ERROR, ID, ((HttpURLConnection) connection).getResponseCode(), "Could not download " + instance.getLocation(), null); //$NON-NLS-1$
			}
			// A missing or zero content length falls back to the context's expected size; if that
			// is not positive either, the completeness check below is skipped.
			total = connection.getContentLengthLong() > 0 ? connection.getContentLengthLong() : context.getExpectedSize();
			long start = System.currentTimeMillis();
			// FileOutputStream truncates the file, so a restarted pass overwrites what the
			// previous pass wrote.
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(context.getFile())) {
				byte[] buffer = new byte[16384];
				int read;
				// Stop and restart are checked before each read, so either takes effect after at
				// most one more buffer.
				while (!stopped && !restart && (read = in.read(buffer)) != -1) {
					out.write(buffer, 0, read);
					downloaded += read;
					long elapsed = Math.max(1, System.currentTimeMillis() - start);
					// The rate is bytes per second since this pass began: 32768 bytes after 2000
					// ms gives 16384.0.
					rate = downloaded * 1000.0 / elapsed;
				}
			} catch (java.net.SocketTimeoutException e) {
				state = DownloadState.STALLED;
				throw new DownloadStalledException("No data from " + instance.getLocation() + " for " + stallMillis + " ms"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			}
		} while (restart && !stopped);
		if (stopped) {
			state = DownloadState.FAILED;
			return Status.CANCEL_STATUS;
		}
		// A stream that ends early, such as 500 of 1000 bytes, is reported as an error status
		// rather than as a stall.
		if (total > 0 && downloaded < total) {
			state = DownloadState.FAILED;
			return new Status(IStatus.ERROR, ID, "Download of " + instance.getLocation() + " ended after " + downloaded + " of " + total + " bytes"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		}
		state = DownloadState.FINISHED;
		return Status.OK_STATUS;
	}

	public IArtifactKey getArtifactKey() {
		PulseDownloadAttempt.AttemptInstance instance = current;
		// Before the first download call, the key comes from the request rather than from an
		// instance's descriptor.
		return instance == null ? attempt.getRequest().getArtifactRequest().getArtifactKey() : instance.getRawDescriptor().getArtifactKey();
	}

	public long getCurrentDownloaded() {
		return downloaded;
	}

	public long getTotalSize() {
		return total;
	}

	public double getProgress() {
		// Clamped to 1.0 when more bytes arrive than expected, and 0.0 while the total is unknown.
		return total > 0 ? Math.min(1.0, (double) downloaded / total) : 0.0;
	}

	public double getRate() {
		return rate;
	}

	public String getServerName() {
		PulseDownloadAttempt.AttemptInstance instance = current;
		return instance == null || instance.getMirror() == null ? "" : instance.getMirror().getServerName(); //$NON-NLS-1$
	}

	public String getStrategyName() {
		return attempt.getStrategy().getName();
	}

	public DownloadState getDownloadState() {
		return state;
	}

	/**
	 * Starts the running download again from the beginning.
	 */
	public void restartDownload() {
		restart = true;
	}

	public void forceStop() {
		stopped = true;
	}
}
