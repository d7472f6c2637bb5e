/*
 * Processor step that does no work: its run step returns the next-step result at once, and
 * describeError returns false for every status.
 */
package com.privavik.pulse.installer.processor.offline.delivery.jetbrains;

import com.privavik.pulse.installer.context.base.IUnexpectedErrorContext;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.processor.ProcessorWithFatalErrorHandling;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

public class DeliveryJetBrainsExtractPluginsProcessor extends ProcessorWithFatalErrorHandling
{
	@Override
	protected SequenceResult runWithErrorHandling(IProgressMonitor monitor) throws Exception
	{		
		return SequenceResult.createNext();
	}

	@Override
	protected boolean describeError(IStatus status, IUnexpectedErrorContext unexpectedErrorContext)
	{
		return false;
	}
}
