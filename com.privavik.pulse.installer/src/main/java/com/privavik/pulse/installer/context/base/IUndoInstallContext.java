package com.privavik.pulse.installer.context.base;

import com.privavik.pulse.installer.context.ITypedContext;

import java.io.File;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

/**
 * What an installation changed, so that the undo sequence can revert it.
 */
public interface IUndoInstallContext extends ITypedContext {

	/**
	 * Keeps a copy of the file as it is now, to put back on undo.
	 */
	void addFileToRestore(File file);

	void addDirectoryToRestore(File directory, IProgressMonitor monitor);

	/**
	 * A file the installation creates, deleted on undo.
	 */
	void addFileToDelete(File file);

	void addUndoRunnable(IUndoRunnable runnable);

	/**
	 * Reverts the changes, the latest first.
	 */
	IStatus undo(IProgressMonitor monitor);

	/**
	 * Keeps the installation and drops the kept copies.
	 */
	void commit(IProgressMonitor monitor);
}
