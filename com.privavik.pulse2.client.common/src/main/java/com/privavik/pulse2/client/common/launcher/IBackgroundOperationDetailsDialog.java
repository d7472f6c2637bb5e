package com.privavik.pulse2.client.common.launcher;

/**
 * An ordinary SWT dialog showing the contents of 'details' view of a
 * backgroundable operation. For compatibility with restore once one goes back
 * from background mode, we only allow using an ordinary Window with typical
 * open/close options only.
 */
public interface IBackgroundOperationDetailsDialog {

	/**
	 * @see Window#open()
	 */
	int open();

	/**
	 * @see Window#close()
	 */
	boolean close();
}
