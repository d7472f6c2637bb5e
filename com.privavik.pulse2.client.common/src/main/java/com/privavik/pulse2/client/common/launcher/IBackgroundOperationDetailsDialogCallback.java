package com.privavik.pulse2.client.common.launcher;

/**
 * Given to openDetailsDialog; called when the details dialog closes.
 */
public interface IBackgroundOperationDetailsDialogCallback {

	/**
	 * When implemented, the callback must allow further execution of the
	 * launcher.
	 */
	void dialogClosed();
}
