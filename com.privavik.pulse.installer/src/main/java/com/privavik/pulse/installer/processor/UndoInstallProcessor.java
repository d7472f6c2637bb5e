/*
 * Runs the undo recorded in IUndoInstallContext and always moves on to the next step, so a partly
 * failed undo only leaves a warning in the install log.
 */
package com.privavik.pulse.installer.processor;

import com.privavik.pulse.installer.annotation.ContextConsumer;
import com.privavik.pulse.installer.context.base.IUndoInstallContext;
import com.privavik.pulse.installer.log.InstallLog;
import com.privavik.pulse.installer.module.SequenceResult;

import java.util.logging.Level;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

/**
 * Reverts what the installation recorded in IUndoInstallContext (for the undo sequence).
 */
@ContextConsumer(IUndoInstallContext.class)
public class UndoInstallProcessor extends Processor {

	@Override
	public SequenceResult run(IProgressMonitor monitor) {
		IStatus status = getContextProvider().getContext(IUndoInstallContext.class).undo(monitor);
		// A non-OK status does not stop the sequence, and its exception, if any, goes to the log.
		// Since the class extends Processor directly, nothing thrown by undo is caught here.
		if (!status.isOK()) {
			InstallLog.install().log(Level.WARNING, "Undo of the installation incomplete: " + status, status.getException());
		}
		return SequenceResult.createNext();
	}
}
