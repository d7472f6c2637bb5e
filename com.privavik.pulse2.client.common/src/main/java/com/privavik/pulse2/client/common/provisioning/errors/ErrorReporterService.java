package com.privavik.pulse2.client.common.provisioning.errors;

import com.privavik.pulse2.client.common.PulseClientPaths;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IStatus;

/**
 * Keeps error reports: each one goes to the log and to a file in the errors folder of the
 * configuration, for support to collect.
 */
public class ErrorReporterService {

	private static final Logger logger = Logger.getLogger(ErrorReporterService.class.getName());

	public static void report(ErrorReportType type, String details, IStatus status) {
		logger.log(Level.INFO, "{0}: {1}", new Object[] { type, status.getMessage() }); //$NON-NLS-1$
		File folder = new File(PulseClientPaths.getInstance().getConfigurationDirectory(), "com.privavik.pulse2.client.common.provisioning/errors"); //$NON-NLS-1$
		folder.mkdirs();
		File file = new File(folder, System.currentTimeMillis() + "-" + type + ".txt"); //$NON-NLS-1$ //$NON-NLS-2$
		try (PrintWriter w = new PrintWriter(new FileWriter(file))) {
			w.println(new Date() + " " + type); //$NON-NLS-1$
			w.println(status);
			w.println(details);
			if (status.getException() != null)
				status.getException().printStackTrace(w);
		} catch (IOException e) {
			logger.log(Level.WARNING, "Could not write error report", e); //$NON-NLS-1$
		}
	}
}
