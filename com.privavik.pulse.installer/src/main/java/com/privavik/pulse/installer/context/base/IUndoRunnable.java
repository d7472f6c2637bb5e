package com.privavik.pulse.installer.context.base;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

/**
 * Work that reverts part of an installation when it is undone.
 */
public interface IUndoRunnable {

	int getWorkEstimate();

	IStatus run(IProgressMonitor monitor);

	/**
	 * Called when the installation is kept and nothing is undone.
	 */
	void cleanup(IProgressMonitor monitor);
}
