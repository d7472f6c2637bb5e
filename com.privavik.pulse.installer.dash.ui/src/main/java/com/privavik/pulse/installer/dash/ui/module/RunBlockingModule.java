/*
 * Runs a module's common processors as one blocking step behind a single progress monitor taken
 * from the dash container. A first pass sums getTotalWork over all processors and takes the first
 * non-null progress label. A second pass runs each processor on a SubMonitor child sized to its
 * work, checking for cancellation before each one. NEXT continues and BREAK stops. BACK and JUMP
 * stop after filling the remaining bar, and JUMP first runs the on-processors its target names.
 * Errors are recorded in IUnexpectedErrorContext when the module consumes it, and the finally
 * block closes the monitor on every exit.
 */
package com.privavik.pulse.installer.dash.ui.module;

import com.privavik.pulse.client.common.widgets.ITransProgressMonitor;
import com.privavik.pulse.installer.annotation.CloseWithoutCancel;
import com.privavik.pulse.installer.annotation.ContainerConsumer;
import com.privavik.pulse.installer.context.base.IUnexpectedErrorContext;
import com.privavik.pulse.installer.dash.ui.container.IDashContainer;
import com.privavik.pulse.installer.exception.UndeclaredTypedContextException;
import com.privavik.pulse.installer.log.InstallLog;
import com.privavik.pulse.installer.machine.SequenceTerminated;
import com.privavik.pulse.installer.model.IOnIdentifier;
import com.privavik.pulse.installer.model.ISequenceIdentifier;
import com.privavik.pulse.installer.module.Module;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.module.SequenceResult.SequenceResultType;
import com.privavik.pulse.installer.processor.Processor;

import java.io.IOException;
import java.util.List;
import java.util.logging.Level;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.dialogs.MessageDialog;

/**
 * Runs the module's processors in order under one progress monitor and returns the result that
 * stopped the run, or the last result otherwise; a failure jumps to "fatal-error" (or breaks).
 */
@CloseWithoutCancel
@ContainerConsumer({IDashContainer.class})
public class RunBlockingModule  extends Module {

	// The result is that of the last processor that ran, so an empty list yields NEXT. A cancelled
	// run returns the result of the last processor that finished.
	public SequenceResult run(RunDirection direction) {
		List<Processor> processors = getCommonProcessors();
		SequenceResult finalResult = SequenceResult.createNext();
		IDashContainer container = getContextProvider().getContainer(IDashContainer.class);
		String progressLabel = null;
		int totalWork = 0;
		for (Processor processor : processors) {
			// The label comes from the first processor that returns one when asked with a null
			// fallback. Later labels are read again in the second pass.
			if (progressLabel == null )	{
				String workLabel = processor.getLabelForProgress(null);
				if (workLabel != null) {
					progressLabel = workLabel;
				}
			}
			// Sums all declared work; processors declaring 30, 50 and 20 give 100 units.
			totalWork += processor.getTotalWork();
		}
		if (progressLabel == null) {
			InstallLog.sequence().log(Level.WARNING, "At least one processor needs to indicate work being performed");
			progressLabel = "Working...";
		}
		ITransProgressMonitor monitor = container.newProgressMonitor();
		String currentWork = null;
		try {
			// Splits the container monitor into totalWork units, and each processor then gets
			// newChild with its own share.
			SubMonitor subMonitor = SubMonitor.convert(monitor, progressLabel , totalWork);
			InstallLog.sequence().log(Level.INFO, "Running up to [{0}] processors; total work [{1}]",new Object[]{processors.size(),totalWork});
			for (Processor processor : processors) {
				// The current label is passed as the fallback, so only a different non-null label
				// changes the title.
				String label = processor.getLabelForProgress(progressLabel);
				if (label != null && !progressLabel.equals(label)) {
					monitor.setOverallTitle(label);
					progressLabel = label;
				}
				currentWork = processor.getClass().getSimpleName();
				// Checked after currentWork is set but before the processor runs, so a cancel
				// stops ahead of the next processor.
				if ( monitor.isCanceled() )
					break;
				int subWork = processor.getTotalWork();
				InstallLog.sequence().log(Level.INFO, "Running processor [{0}]; work [{1}] of [{2}]",new Object[]{processor.getProcessorID(),subWork,totalWork});
				// totalWork now counts work not yet started. With 30, 50 and 20 it is 70 while the
				// first processor runs, and useRemainingWork uses this to decide whether to
				// animate.
				totalWork -= subWork;
				finalResult = processor.run(subMonitor.newChild(subWork));
				// A null result counts as NEXT, so the loop continues.
				if (finalResult == null ) {
					InstallLog.sequence().log(Level.WARNING, "Processor [{0}] returned null result; assuming all OK",processor.getProcessorID());
					finalResult = SequenceResult.createNext();
				}
				if (finalResult.getType().equals(SequenceResultType.BREAK)) {
					break;
				}
				if (finalResult.getType().equals(SequenceResultType.BACK)) {
					// Fills the rest of the bar before leaving; BREAK skips this step.
					useRemainingWork(totalWork,subMonitor);
					break;
				}
				
				if (finalResult.getType()==SequenceResultType.JUMP) {
					ISequenceIdentifier target = finalResult.getSequenceIdentifier();
					InstallLog.sequence().log(Level.INFO, "Skipping remaining processors; received jump to {0}",target);
					if (target instanceof IOnIdentifier) {
						IOnIdentifier ident = (IOnIdentifier)target;
						// The processor's own on-processors take precedence, and the module's list
						// is used only when the processor returns null.
						List<Processor> subset = processor.getOnProcessors(ident.getOnIdentifier());
						if (subset == null) {
							subset = processor.getModule().getOnProcessors(ident.getOnIdentifier());
						}
						if ( monitor.isCanceled() )
							break;
						if (subset != null) {
							int subsetWork = 0;
							for (Processor subsetProcessor : subset) {
								subsetWork += subsetProcessor.getTotalWork();
							}
							// The outer list's leftover work is dropped and the SubMonitor is
							// resized to the subset alone, so subset processors of 10 and 15 fill
							// the rest of the bar over 25 units.
							totalWork = 0; //we ran out all work in this group
							subMonitor.setWorkRemaining(subsetWork);
							for (Processor subsetProcessor : subset) {
								if ( monitor.isCanceled() )
									break;
								InstallLog.sequence().log(Level.INFO, "Running processor [{0}]",subsetProcessor.getProcessorID());
								SequenceResult result = subsetProcessor.run(subMonitor.newChild(subsetProcessor.getTotalWork()));
								// Null and NEXT keep the subset going. The first other result
								// replaces the JUMP as the returned result; if all return NEXT,
								// the JUMP itself is returned.
								if (result != null && result.getType()!=SequenceResultType.NEXT) {
									finalResult = result;
									break;
								}
							}
						}
					}
					// totalWork is 0 whenever a subset was found, so the animation only runs when
					// no subset ran and outer work remained.
					useRemainingWork(totalWork,subMonitor);
					break;
				}
			}
			InstallLog.sequence().log(Level.INFO, "Finished running available processors",processors.size());
			return finalResult;
		} catch (SequenceTerminated e) {
			// SequenceTerminated ends the run as BREAK, with no error recorded and no dialog.
			return SequenceResult.createBreak();
		} catch (Exception e) {
			InstallLog.sequence().log(Level.WARNING, "Fatal error while processing procssor",e );
			final IStatus status;
			// A CoreException already carries a status. Other exceptions are wrapped with
			// currentWork, the simple class name of the last processor reached.
			if (e instanceof CoreException) {
				status = ((CoreException)e).getStatus();
			} else {
				status = new Status(IStatus.ERROR,"com.privavik.pulse.installer.dash.ui","Unexpected error processing "+currentWork,e);
			}
			try {
				// The catch below treats UndeclaredTypedContextException as this context not being
				// consumed, and the error is then only logged.
				IUnexpectedErrorContext errorLog = getContextProvider().getContext(IUnexpectedErrorContext.class);
				errorLog.addError(status);
				errorLog.setFailurePoint("GeneralHandling");
				errorLog.setSimpleErrorDescription(status.getMessage());
			} catch (UndeclaredTypedContextException typeex) {
				InstallLog.sequence().log(Level.WARNING, "Could not add error to IUnexpectedErrorContext as it was not consumed" );
			}
			
			try {
				// Jumping to the fatal-error sequence is preferred. When that throws
				// IllegalArgumentException, a dialog is shown instead and the run breaks.
				return createJumpResult("fatal-error");
			} catch (IllegalArgumentException ex) {
				try {
					// If getLocationAndFlush throws IOException, the fallback dialog leaves out
					// the log path.
					final String installPath = InstallLog.getLocationAndFlush().getAbsolutePath();
					container.runInContainer( new Runnable() {
						public void run() {
							MessageDialog.openError(container.getShell(), "Fatal Unexpected Error", "An error occurred that could not be correctly handled; the details have been written to the installer log at:\n\n"+installPath);
						};
					});
				} catch (IOException e1) {
					container.runInContainer( new Runnable() {
						public void run() {
							MessageDialog.openError(container.getShell(), "Fatal Unexpected Error", "An error occurred that could not be correctly handled; the details have been written to the installer log.");
						};
					});
					
				}
			}
			// Reached only when creating the fatal-error jump threw IllegalArgumentException.
			return SequenceResult.createBreak();
		} finally {
			// Runs on every exit, including the error jump and BREAK returns, so the container's
			// monitor is always marked done.
			monitor.done();
		}
	}

	// Animates the leftover bar in 10 steps of 25 ms, about a quarter second, blocking the calling
	// thread. It does nothing when totalWork is 0 or less.
	protected void useRemainingWork(int totalWork, SubMonitor subMonitor) {
		if (totalWork>0) {
			subMonitor.setWorkRemaining(10);
			for (int i=0; i<10; i++) {
				try { Thread.sleep(25); } catch (InterruptedException e) {}
				subMonitor.worked(1);
			}
			subMonitor.done();
		}
	}

}
