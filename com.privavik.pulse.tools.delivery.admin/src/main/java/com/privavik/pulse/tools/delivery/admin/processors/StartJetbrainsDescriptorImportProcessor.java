/*
 * Checks the JetBrains content file held in the import context and copies its software name and
 * version into that context, while a second thread advances the progress monitor.
 * runWithErrorHandling starts the Progress thread and then fetches the context. It rejects a
 * missing file, a missing name, a name that differs from a title already set, and a version that
 * cannot be turned into an OSGi Version. Each rejection goes through throwError, which stops the
 * progress thread, stores an error Status in the context and throws VerifyPluginException.
 * describeError then turns that exception's message into the simple error description.
 */
package com.privavik.pulse.tools.delivery.admin.processors;

import com.privavik.pulse.installer.annotation.ContextProvider;
import com.privavik.pulse.installer.context.base.IUnexpectedErrorContext;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.processor.ProcessorWithFatalErrorHandling;
import com.privavik.pulse.tools.delivery.admin.contexts.IMissingDescriptorsContext;
import com.privavik.pulse.tools.delivery.admin.contexts.JetbrainsContentsFile;
import com.privavik.pulse.tools.delivery.admin.contexts.LibraryVersionImportContext;
import com.privavik.secure.jetbrains.plugin.inspector.util.JetBrainsSoftwareUtil;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.Version;

@ContextProvider({ LibraryVersionImportContext.class,
		IMissingDescriptorsContext.class })
public class StartJetbrainsDescriptorImportProcessor extends
		ProcessorWithFatalErrorHandling {

	// Holds its message in its own field and returns it from getMessage, because no message is
	// passed to the Exception constructor.
	private class VerifyPluginException extends Exception {
		private static final long serialVersionUID = -8757360894758475538L;
		private String message;

		public VerifyPluginException(String message) {
			this.message = message;
		}

		@Override
		public String getMessage() {
			return message;
		}
	}

	// Simulated progress. With steps of 40, 30, 20 and 10, the total goes 40, 70, 90, 100 at
	// one-second intervals, and it stops early on cancel or when interrupted.
	private class Progress implements Runnable {
		private IProgressMonitor monitor;
		/**
		 * Running total of units reported; the loop stops once it reaches 100, which matches the
		 * 100 units given to beginTask.
		 */
		int work = 0;
		public Progress(IProgressMonitor monitor) {
			this.monitor = monitor;
		}

		@Override
		public void run() {
			int step = 40;
			while (!monitor.isCanceled() && work < 100) {
				work += step;
				monitor.worked(step);
				// The step shrinks by 10 after each report, so the sum of the four steps is
				// exactly 100.
				step -= 10;
				try {
					// An interrupted sleep ends the loop.
					Thread.sleep(1000);
				} catch (Exception e) {
					break;
				}
			}
			// Called both after a normal finish and after cancel or interruption, so the monitor
			// is always closed by this thread.
			monitor.done();		
		}		
	}

	// Set in runWithErrorHandling before any check can fail, because throwError reads it to store
	// the error status.
	private LibraryVersionImportContext context;

	// Shared by runWithErrorHandling and stopProgress; stopProgress assumes it has already been
	// started.
	private Thread progressThread;

	@Override
	public SequenceResult runWithErrorHandling(IProgressMonitor monitor)
			throws VerifyPluginException {
		monitor.beginTask("Loading metadata", 100);
		// The progress thread runs alongside the checks below and is stopped when they end.
		progressThread = new Thread(new Progress(monitor));
		progressThread.start();
		context = getContextProvider()
				.getContext(LibraryVersionImportContext.class);

		JetbrainsContentsFile jetbrainsContentFile = context.getJetbrainsContentFile();
		if (jetbrainsContentFile != null) {
			String softwareName = jetbrainsContentFile.getSoftwareName();
			if (softwareName == null) {
				throwError("File provided does not contain valid plugin data.");
			}
			// A title that is already set must equal the file's software name, and a null or empty
			// title accepts any name. Either way, the title then becomes the software name.
			if (context.getTitle() != null && !context.getTitle().isEmpty()) {
				if (!context.getTitle().equals(softwareName)) {
					throwError("The selected plugin does not match the content of this library. Expected plugin: " + context.getTitle());
				}
			}
			context.setTitle(softwareName);
			Version version = null;
			String v = null;
			try {
				v = jetbrainsContentFile.getVersion();
				if (v == null) {
					// throwError raises VerifyPluginException, which the IllegalArgumentException
					// handler below does not catch, so the error reaches the caller.
					throwError("File provided does not contain valid plugin data.");
				}
				// A strict OSGi version such as "1.2.3" parses here, while a string such as
				// "1.0-beta" throws IllegalArgumentException and falls back to the converter.
				version = new Version(v);
			} catch (IllegalArgumentException e) {
				if (v != null) {
					version = JetBrainsSoftwareUtil.convertToOSGiVersion(v);
					if (version == null) {
						throwError("Version" + v + "can not be converted to OSGi");
					}
				}
			}
			if (version != null) {
				context.setVersion(version);
			}
		} else {
			throwError("An error occured loading Jebrains metadata");
		}
		// This is reached only when every check passed; failures have already stopped the thread
		// inside throwError.
		stopProgress();
		return SequenceResult.createNext();
	}

	private void stopProgress() {
		// The interrupt ends the Progress thread's sleep, and join waits for it to call
		// monitor.done. If the caller is itself interrupted while waiting, its interrupt flag is
		// restored.
		progressThread.interrupt();
		try {
			progressThread.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private void throwError(String errorMessage) throws VerifyPluginException {
		stopProgress();
		context.setResult(new Status(
				IStatus.ERROR,
				"com.privavik.pulse.tools.delivery.admin", //$NON-NLS-1$
				errorMessage));
		throw new VerifyPluginException(errorMessage);
	}

	@Override
	protected boolean describeError(IStatus aStatus,
			IUnexpectedErrorContext aErrorContext) {
		// Only VerifyPluginException is described here, by its message, and any other exception
		// returns false.
		if (aStatus.getException() instanceof VerifyPluginException) {
			aErrorContext.setSimpleErrorDescription(aStatus.getException().getMessage());
			return true;
		}
		return false;
	}

}
