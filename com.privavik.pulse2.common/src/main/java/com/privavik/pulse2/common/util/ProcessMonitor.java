package com.privavik.pulse2.common.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Watches a started process: drains its output and error streams and waits for it.
 */
public class ProcessMonitor {

	private final Process process;
	private final ByteArrayOutputStream error = new ByteArrayOutputStream();
	private final Thread[] drains;
	private boolean timedOut;

	public ProcessMonitor(Process process) {
		this.process = process;
		drains = new Thread[] { drain(process.getInputStream(), new ByteArrayOutputStream()), drain(process.getErrorStream(), error) };
	}

	private static Thread drain(final InputStream in, final ByteArrayOutputStream out) {
		Thread t = new Thread(() -> {
			try {
				StreamServices.copy(in, out);
			} catch (IOException e) {
				// the process went away
			}
		}, "process-drain"); //$NON-NLS-1$
		t.setDaemon(true);
		t.start();
		return t;
	}

	public static ProcessMonitor exec(File directory, String[] command) throws IOException {
		return new ProcessMonitor(Runtime.getRuntime().exec(command, null, directory));
	}

	/**
	 * Waits up to the given time; a process still running then counts as an error.
	 */
	public void waitForTermination(long millis) {
		try {
			timedOut = !process.waitFor(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
			if (!timedOut)
				for (Thread t : drains)
					t.join(1000);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			timedOut = true;
		}
	}

	public boolean hasFinished() {
		return !process.isAlive();
	}

	public void destroy() {
		process.destroy();
	}

	public boolean hasError() {
		return timedOut || (!process.isAlive() && process.exitValue() != 0);
	}

	public String getErrorMessage() {
		synchronized (error) {
			return timedOut ? "timed out" : error.toString(); //$NON-NLS-1$
		}
	}
}
