package com.privavik.pulse.installer.processor;

import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.context.base.IUnexpectedErrorContext;
import com.privavik.pulse.installer.log.InstallLog;
import com.privavik.pulse.installer.machine.SequenceTerminated;
import com.privavik.pulse.installer.module.SequenceResult;

import java.util.logging.Level;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * A processor whose failure is recorded in IUnexpectedErrorContext and then jumps to the on-id
 * "fatal-error", or breaks the sequence when the definition gives no such redirect.
 */
@ContextConsumer(IUnexpectedErrorContext.class)
public abstract class ProcessorWithFatalErrorHandling extends Processor {

	public static final String FATAL_ERROR = "fatal-error";

	protected abstract SequenceResult runWithErrorHandling(IProgressMonitor monitor) throws Exception;

	/**
	 * Sets the description of the error for the user; false keeps the status message.
	 */
	protected abstract boolean describeError(IStatus status, IUnexpectedErrorContext errorContext);

	@Override
	public SequenceResult run(IProgressMonitor monitor) {
		try {
			return runWithErrorHandling(monitor);
		} catch (SequenceTerminated e) {
			throw e;
		} catch (Exception e) {
			InstallLog.sequence().log(Level.SEVERE, "Processor [" + getProcessorID() + "] failed", e);
			IStatus status = e instanceof CoreException ? ((CoreException) e).getStatus()
					: new Status(IStatus.ERROR, "com.privavik.pulse.installer", "Unexpected error in " + getClass().getSimpleName(), e);
			IUnexpectedErrorContext errorContext = getContextProvider().getContext(IUnexpectedErrorContext.class);
			errorContext.addError(status);
			errorContext.setFailurePoint(getProcessorID());
			if (!describeError(status, errorContext)) {
				errorContext.setSimpleErrorDescription(status.getMessage());
			}
			try {
				return createJumpResult(FATAL_ERROR);
			} catch (IllegalArgumentException noRedirect) {
				return SequenceResult.createBreak();
			}
		}
	}
}
