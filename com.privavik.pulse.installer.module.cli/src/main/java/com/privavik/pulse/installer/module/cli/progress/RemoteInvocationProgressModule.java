/*
 * Runs the module's common processors in order while reporting progress to the parent process
 * through the shared RemoteInvocation. The summed total work of all processors sizes one
 * SubMonitor, and each processor gets a child sized by its own total work. A break result stops
 * the loop. A jump result also stops it, after first running the on-processors named by the jump's
 * on-identifier when any exist. Any exception other than SequenceTerminated is recorded in the
 * error context and becomes a jump to fatal-error or, failing that, a break.
 */
package com.privavik.pulse.installer.module.cli.progress;

import com.privavik.pulse.installer.annotation.ConfigurationConsumer;
import com.privavik.pulse.installer.annotation.ContainerConsumer;
import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.annotation.ImageKey;
import com.privavik.pulse.installer.annotation.TextKey;
import com.privavik.pulse.installer.container.IContainer;
import com.privavik.pulse.installer.context.IScopedContextProvider;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.installer.context.base.IUnexpectedErrorContext;
import com.privavik.pulse.installer.exception.UndeclaredTypedContextException;
import com.privavik.pulse.installer.log.InstallLog;
import com.privavik.pulse.installer.machine.SequenceTerminated;
import com.privavik.pulse.installer.model.IOnIdentifier;
import com.privavik.pulse.installer.model.ISequenceIdentifier;
import com.privavik.pulse.installer.module.Module;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.processor.IProgressAwareProcessor;
import com.privavik.pulse.installer.processor.IProgressVisualization;
import com.privavik.pulse.installer.processor.Processor;

import java.io.IOException;
import java.util.List;
import java.util.logging.Level;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;

@ContainerConsumer(IContainer.class)
@ContextConsumer(IConfigurationContext.class)
@ConfigurationConsumer(UnattendedConsoleProgressKeys.class)
public class RemoteInvocationProgressModule extends Module implements IProgressVisualization {

	/**
	 * Used only for the cancel checks; its isCanceled returns false, so those checks never stop
	 * the loops.
	 */
	private final ConsoleProgressMonitor monitorToUse;
	private List<Processor> processors;
	/**
	 * Holds the latest result taken from a processor or on-processor and is what run returns; with
	 * an empty processor list nothing assigns it.
	 */
	private SequenceResult result = null;

	/**
	 * Create a new progress module
	 */
	public RemoteInvocationProgressModule() {
		monitorToUse = new ConsoleProgressMonitor();
	}

	@Override
	public SequenceResult run(RunDirection runDirection) {
		// Going backward runs no processors and reports back.
		if (RunDirection.BACKWARD == runDirection) {
			return SequenceResult.createBack();
		}

		// The first call connects to the parent; a connection failure escapes run, because it is
		// thrown before the try.
		RemoteInvocation remoteInvocation = RemoteInvocation.instance();

		processors = getCommonProcessors();
		String processorName = null;
		try {
			InstallLog.sequence().log(Level.INFO, "Running up to [{0}] processors",
					new Object[] { processors.size() });
			int totalWork = 0;
			for (Processor processor : processors) {
				totalWork += processor.getTotalWork();
			}

			// Example: processors with total work 10 and 30 give a monitor of 40, and the first
			// child takes 10 of it.
			SubMonitor monitor = SubMonitor.convert(remoteInvocation, totalWork);

			for (Processor processor : processors) {
				processorName = processor.getClass().getSimpleName();
				if (monitorToUse.isCanceled()) {
					break;
				}

				InstallLog.sequence().log(Level.INFO, "Running processor [{0}]",
						new Object[] { processor.getProcessorID() });

				if (processor instanceof IProgressAwareProcessor) {
					((IProgressAwareProcessor) processor).setProgressCallback(this);
				}

				try {
					result = processor.run(monitor.newChild(processor.getTotalWork()));
				} finally {
					// Detail text shown by a processor is cleared even when that processor throws.
					hideDetails();
				}

				if (result.getType().equals(SequenceResult.SequenceResultType.BREAK)) {
					break;
				} else if (result.getType() == SequenceResult.SequenceResultType.JUMP) {
					ISequenceIdentifier sequenceIdentifier = result.getSequenceIdentifier();
					InstallLog.sequence().log(Level.INFO,
							"Skipping remaining processors; received jump to {0}", sequenceIdentifier);
					if (sequenceIdentifier instanceof IOnIdentifier) {
						IOnIdentifier onIdentifier = (IOnIdentifier) sequenceIdentifier;

						// On-processors are looked up on the processor first and then on its
						// module; if both return null, none run.
						List<Processor> onProcessors = processor.getOnProcessors(onIdentifier.getOnIdentifier());
						if (onProcessors == null) {
							onProcessors = processor.getModule().getOnProcessors(onIdentifier.getOnIdentifier());
						}

						if (monitorToUse.isCanceled() || onProcessors == null) {
							// nothing to do
						} else {
							int remainingWork = 0;
							for (Processor remainingProcessor : onProcessors) {
								remainingWork += remainingProcessor.getTotalWork();
							}
							// Rescales what is left of the monitor to the on-processors' summed
							// work; for example, 5 and 15 make 20, so their children fill the rest
							// of the bar.
							monitor.setWorkRemaining(remainingWork);

							for (Processor onProcessor : onProcessors) {
								if (monitorToUse.isCanceled()) {
									break;
								}
								InstallLog.sequence().log(Level.INFO, "Running processor [{0}]",
										onProcessor.getProcessorID());

								if (onProcessor instanceof IProgressAwareProcessor) {
									((IProgressAwareProcessor) onProcessor).setProgressCallback(this);
								}

								try {
									SequenceResult soresult = onProcessor
											.run(monitor.newChild(onProcessor.getTotalWork()));
									// A next result moves on to the following on-processor. The
									// first non-next result replaces the stored result and ends
									// the loop. If all return next, the stored result stays the
									// jump.
									if (soresult.getType() == SequenceResult.SequenceResultType.NEXT) {
										continue;
									}
									result = soresult;
								} finally {
									hideDetails();
								}
								break;
							}
						}
					}
					// Any jump ends the processor loop, whether or not on-processors ran.
					break;
				}
			}

			InstallLog.sequence().log(Level.INFO, "Finished running available processors",
					processors.size());

		} catch (SequenceTerminated st) {
			// Sequence termination is rethrown untouched so it is not reported as a processor
			// error.
			throw st;
		} catch (Exception e) {
			InstallLog.sequence().log(Level.WARNING, "Fatal error while processing procssor", e);

			IStatus status = null;
			// A CoreException supplies its own status. Anything else is wrapped with the simple
			// class name of the processor that was running, which is null if the failure came
			// before the first one.
			if (e instanceof CoreException) {
				status = ((CoreException) e).getStatus();
			} else {
				status = new Status(IStatus.ERROR, "com.privavik.pulse.installer.module.cli",
						"Unexpected error processing " + processorName, e);
			}

			// If the error context cannot be obtained, the UndeclaredTypedContextException is
			// logged and handling goes on to pick a result.
			try {
				IUnexpectedErrorContext errorContext = getContextProvider()
						.getContext(IUnexpectedErrorContext.class);
				errorContext.addError(status);
				errorContext.setFailurePoint("GeneralHandling");
				errorContext.setSimpleErrorDescription(status.getMessage());
			} catch (UndeclaredTypedContextException tce) {
				InstallLog.sequence().log(Level.WARNING,
						"Could not add error to IUnexpectedErrorContext as it was not consumed");
			}

			// Without a fatal-error target the run breaks, so the failure does not go on as the
			// last processor's result; only the log location is reported.
			try {
				result = createJumpResult("fatal-error");
			} catch (IllegalArgumentException fatalJumpException) {
				result = SequenceResult.createBreak();
				try {
					String location = InstallLog.getLocationAndFlush().getAbsolutePath();
					InstallLog.sequence().log(Level.INFO,
							"An error occurred that could not be correctly handled; the details have been written to the installer log at: "
									+ location);
				} catch (IOException e1) {
					InstallLog.sequence().log(Level.INFO,
							"An error occurred that could not be correctly handled; the details have been written to the installer log.");
				}
			}
		} finally {
			// Also clears any detail text left over on the failure path.
			hideDetails();
		}

		return result;
	}

	@Override
	public void showNotification(ImageKey smallIcon, TextKey title, ImageKey largeIcon, TextKey message,
			Runnable cancelCallback, IScopedContextProvider contextProvider) {
		// no-op in this implementation
	}

	@Override
	public void hideNotification() {
		// no-op in this implementation
	}

	/**
	 * Records whether a details-on message was sent, so hideDetails sends details-off only once
	 * for each shown message.
	 */
	private boolean showingDetails;

	@Override
	public void showDetails(String details) {
		// Null or empty text hides the details instead of sending an empty message.
		if (details == null || details.length() == 0) {
			hideDetails();
		} else {
			RemoteInvocation.instance().showProgressDetailsMessage(details);
			showingDetails = true;
		}
	}

	public void hideDetails() {
		if (showingDetails) {
			RemoteInvocation.instance().hideProgressDetailsMessage();
			showingDetails = false;
		}
	}

	/**
	 * Prints task and sub-task names and ignores work amounts; the module calls only its
	 * isCanceled.
	 */
	private final static class ConsoleProgressMonitor implements IProgressMonitor {

		public ConsoleProgressMonitor() {
		}

		@Override
		public void beginTask(String name, int totalWork) {
			System.out.println(name);
		}

		@Override
		public void done() {
		}

		@Override
		public synchronized void internalWorked(double work) {
		}

		@Override
		public void setTaskName(String name) {
			System.out.println(name);
		}

		@Override
		public synchronized void subTask(String name) {
			System.out.println(name);
		}

		@Override
		public synchronized void worked(int work) {
			// Forwards to internalWorked, which does nothing.
			internalWorked(work);
		}

		@Override
		public boolean isCanceled() {
			return false;
		}

		@Override
		public void setCanceled(boolean value) {
		}
	}

}
