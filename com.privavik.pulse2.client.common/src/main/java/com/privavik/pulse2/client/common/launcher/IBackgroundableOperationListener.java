package com.privavik.pulse2.client.common.launcher;

import org.eclipse.core.runtime.IStatus;

/**
 * Called on the job thread under the listener lock. If any listener returns true, the fatal-error
 * and success-state fallbacks are skipped.
 */
public interface IBackgroundableOperationListener {

	/**
	 * Signals operation completion.
	 * @param result operation completion status
	 * @return <code>true</code> if listener handled the operation,
	 *         <code>false</code> if listener does not know what to do with the
	 *         operation.
	 */
	boolean operationCompleted(IStatus result);

	/**
	 * The details are available for viewing through the dialog returned by
	 * {@link BackgroundableOperation#openDetailsDialog}
	 */
	void detailsAvailable();

	/**
	 * The details are not available, probably because the installer has just
	 * completed or got "reset". If the details are, or go, "on-screen" the hint
	 * or reason of uselessness must be displayed to the user.
	 */
	void detailsNotAvailable();

}
