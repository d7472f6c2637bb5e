/*
 * Runs the module's common processors on a worker thread while the display thread keeps
 * dispatching events, so the progress page stays live. run shows a ProgressPage, starts the
 * worker, pumps the display until the worker ends, and then returns the worker's result or
 * rethrows the SequenceTerminated it caught. runProcessors shares the monitor among processors by
 * their total work and turns the first result other than NEXT, or any failure, into the module's
 * result. The page's monitor is fed from the worker thread and posts each update to the display
 * with asyncExec.
 */
package com.privavik.pulse.installer.module.ui.progress;

import com.privavik.pulse.client.trans.ui.TransLabel;
import com.privavik.pulse.installer.annotation.TextKey;
import com.privavik.pulse.installer.container.ui.IGUIContainer;
import com.privavik.pulse.installer.container.ui.base.TitledContentPage;
import com.privavik.pulse.installer.context.InstallerContextProvider;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.IUnexpectedErrorContext;
import com.privavik.pulse.installer.log.InstallLog;
import com.privavik.pulse.installer.machine.SequenceTerminated;
import com.privavik.pulse.installer.model.IOnIdentifier;
import com.privavik.pulse.installer.module.Module;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.processor.Processor;

import java.util.List;
import java.util.logging.Level;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.ProgressMonitorWrapper;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.ProgressBar;

/**
 * Shows a progress page (title, description, bar, message) while the module's processors run
 * on a worker thread. A processor's jump runs the on-processors of its on-id and then ends the
 * module with the jump; BREAK and BACK end it at once; no result goes on; a failure jumps to "fatal-error"
 * (or breaks).
 * Going backward passes over the module.
 */
public abstract class AbstractProgressModule extends Module {

	private final TextKey title;
	private final TextKey description;
	private final TextKey message;

	protected AbstractProgressModule(TextKey title, TextKey description, TextKey message) {
		this.title = title;
		this.description = description;
		this.message = message;
	}

	@Override
	public SequenceResult run(RunDirection direction) {
		// BACKWARD returns BACK before any page is shown or any processor runs.
		if (direction == RunDirection.BACKWARD) {
			return SequenceResult.createBack();
		}
		IGUIContainer container = getContextProvider().getContainer(IGUIContainer.class);
		final ProgressPage page = new ProgressPage();
		container.showPage(page);
		final Display display = container.getShell().getDisplay();
		// One-element arrays let the anonymous worker hand back its result or termination; they
		// are read only once isAlive reports the worker ended, which makes its writes visible
		// here.
		final SequenceResult[] result = new SequenceResult[1];
		final RuntimeException[] terminated = new RuntimeException[1];
		Thread worker = new Thread("progress-" + getModuleID()) {
			@Override
			public void run() {
				try {
					result[0] = runProcessors(page.monitor(display));
				} catch (SequenceTerminated e) {
					terminated[0] = e;
				} finally {
					// wake ends display.sleep below, so the loop rechecks isAlive rather than
					// waiting for the next UI event.
					display.wake();
				}
			}
		};
		worker.setDaemon(true);
		worker.start();
		while (worker.isAlive()) {
			// Only the display's own thread may dispatch its events; any other caller just blocks
			// on join.
			if (Display.getCurrent() == display) {
				if (!display.readAndDispatch()) {
					display.sleep();
				}
			} else {
				try {
					worker.join();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					return SequenceResult.createBreak();
				}
			}
		}
		// Only SequenceTerminated is caught in the worker, so this rethrow carries a termination
		// out of run on the calling thread.
		if (terminated[0] != null) {
			throw terminated[0];
		}
		return result[0];
	}

	private SequenceResult runProcessors(IProgressMonitor monitor) {
		List<Processor> processors = getCommonProcessors();
		// Total work is the sum of each processor's getTotalWork, e.g. 30 and 70 give 100, and
		// each processor later gets a child monitor for its own share.
		int work = 0;
		for (Processor p : processors) {
			work += p.getTotalWork();
		}
		SubMonitor sub = SubMonitor.convert(monitor, work);
		SequenceResult result = SequenceResult.createNext();
		Processor current = null;
		try {
			for (Processor processor : processors) {
				// current follows whichever processor last started, on-processors included, so a
				// failure can name the class that threw.
				current = processor;
				InstallLog.sequence().log(Level.INFO, "Running processor [{0}]", processor.getProcessorID());
				result = processor.run(sub.newChild(processor.getTotalWork()));
				if (result == null) {
					// a processor with no result of its own lets the module go on
					result = SequenceResult.createNext();
				}
				if (result.getType() == SequenceResult.SequenceResultType.BREAK || result.getType() == SequenceResult.SequenceResultType.BACK) {
					return result;
				}
				if (result.getType() == SequenceResult.SequenceResultType.JUMP) {
					if (result.getSequenceIdentifier() instanceof IOnIdentifier) {
						String onId = ((IOnIdentifier) result.getSequenceIdentifier()).getOnIdentifier();
						// The processor's own on-processors for that id come first and the
						// module's are the fallback; with neither, the jump is returned alone.
						List<Processor> onProcessors = processor.getOnProcessors(onId);
						if (onProcessors == null) {
							onProcessors = getOnProcessors(onId);
						}
						if (onProcessors != null) {
							for (Processor onProcessor : onProcessors) {
								current = onProcessor;
								// On-processors run with a NullProgressMonitor and leave the bar
								// alone; the first result other than NEXT (null counts as NEXT)
								// replaces the jump.
								SequenceResult onResult = onProcessor.run(new NullProgressMonitor());
								if (onResult != null && onResult.getType() != SequenceResult.SequenceResultType.NEXT) {
									return onResult;
								}
							}
						}
					}
					return result;
				}
			}
			return result;
		} catch (SequenceTerminated e) {
			// Caught first because it is itself a RuntimeException; a termination must not be
			// reported as a fatal error.
			throw e;
		} catch (RuntimeException | LinkageError e) {
			// a processor whose classes cannot be loaded has failed as much as one that throws
			InstallLog.sequence().log(Level.WARNING, "Fatal error while running processors", e);
			// A CoreException cause supplies its own status; otherwise a new ERROR status names
			// the failing class, or the module id if no processor had started.
			IStatus status = e.getCause() instanceof CoreException ? ((CoreException) e.getCause()).getStatus()
					: new Status(IStatus.ERROR, "com.privavik.pulse.installer", "Unexpected error processing "
							+ (current == null ? getModuleID() : current.getClass().getSimpleName()), e);
			IUnexpectedErrorContext errors = InstallerContextProvider.frameworkContext(getContextProvider(), IUnexpectedErrorContext.class);
			errors.addError(status);
			errors.setFailurePoint(getModuleID());
			errors.setSimpleErrorDescription(status.getMessage());
			// createJumpResult throws when the module has no on-processors under fatal-error, and
			// the module then breaks instead.
			try {
				return createJumpResult("fatal-error");
			} catch (IllegalArgumentException noRedirect) {
				return SequenceResult.createBreak();
			}
		} finally {
			monitor.done();
		}
	}

	/**
	 * The page of the running module: its texts, a bar and the task being done.
	 */
	private final class ProgressPage extends TitledContentPage {

		private ProgressBar bar;
		private TransLabel task;

		ProgressPage() {
			super(title);
		}

		@Override
		protected void createBodyContents(Composite body) {
			TransLabel descriptionLabel = getToolkit().createLocalizedMessageLabel(body, description);
			if (descriptionLabel != null) {
				getToolkit().adjustForFullWidth(descriptionLabel);
			}
			bar = new ProgressBar(body, SWT.SMOOTH);
			bar.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
			String text = InstallerContextProvider.frameworkContext(getContextProvider(), IConfigurationContext.class).get(message);
			task = getToolkit().createDirectLabel(body, text == null ? "" : text);
			getToolkit().adjustForFullWidth(task);
		}

		/**
		 * The page reports that it can never go back, complete or be cancelled.
		 */
		@Override
		public boolean canGoBack() {
			return false;
		}

		@Override
		public boolean isComplete() {
			return false;
		}

		@Override
		public boolean canCancel() {
			return false;
		}

		/**
		 * A monitor that shows its progress on this page from any thread.
		 */
		IProgressMonitor monitor(final Display display) {
			return new ProgressMonitorWrapper(new NullProgressMonitor()) {
				private int total = 1;
				private double done;

				private void show(final String name) {
					// Percent done, capped at 100 and computed before posting so each update keeps
					// its own value; e.g. 25 of 200 gives 12 after truncation.
					final int selection = (int) Math.min(100, done * 100 / total);
					display.asyncExec(new Runnable() {
						public void run() {
							// The runnable may run after the page is disposed, hence the check; a
							// null or empty name leaves the task label as it is.
							if (bar != null && !bar.isDisposed()) {
								bar.setSelection(selection);
								if (name != null && name.length() != 0) {
									task.setText(name);
								}
							}
						}
					});
				}

				@Override
				public void beginTask(String name, int totalWork) {
					// total is at least 1, so show never divides by zero.
					total = Math.max(1, totalWork);
					show(name);
				}

				@Override
				public void internalWorked(double work) {
					done += work;
					show(null);
				}

				@Override
				public void worked(int work) {
					internalWorked(work);
				}

				@Override
				public void subTask(String name) {
					show(name);
				}

				@Override
				public void setTaskName(String name) {
					show(name);
				}
			};
		}
	}
}
