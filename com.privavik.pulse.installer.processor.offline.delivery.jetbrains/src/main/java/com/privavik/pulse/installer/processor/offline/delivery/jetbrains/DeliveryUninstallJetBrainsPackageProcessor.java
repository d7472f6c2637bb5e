/*
 * Uninstall step that leaves the installed files as they are: it returns the next-step result at
 * once, and describeError reports false for any status.
 */
package com.privavik.pulse.installer.processor.offline.delivery.jetbrains;

import com.privavik.pulse.installer.context.base.IUnexpectedErrorContext;
import com.privavik.pulse.installer.module.SequenceResult;
import com.privavik.pulse.installer.processor.ProcessorWithFatalErrorHandling;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

public class DeliveryUninstallJetBrainsPackageProcessor extends ProcessorWithFatalErrorHandling
{
	protected SequenceResult runWithErrorHandling(IProgressMonitor monitor)
			throws Exception
	{
		/*
		 *  There's nothing to do here
		 */
		return SequenceResult.createNext();            
	}

	@Override
	protected boolean describeError(IStatus status, IUnexpectedErrorContext unexpectedErrorContext)
	{
		return false;
	}	
}
