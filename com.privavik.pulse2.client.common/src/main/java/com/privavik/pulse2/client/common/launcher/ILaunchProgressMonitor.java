package com.privavik.pulse2.client.common.launcher;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

/**
 * Special progress monitor used with the launcher that delegates calls to other
 * progress monitors and tracks additional information about installation
 * progress.
 */
public interface ILaunchProgressMonitor extends IProgressMonitor {
	/**
	 * Returns status of the whole launch operation. It does not return status
	 * of the last operation only, but rather worst status of all operations
	 * performed during the launch.
	 * 
	 * @return operation status
	 */
	public IStatus getLaunchStatus();

	/**
	 * Merge provided status to the status of the whole launch operation. If
	 * provided status is worse than current, the
	 * {@link #getLaunchStatus()} will return this status, create a new
	 * status that is max severity. If provided status have the same severity,
	 * the child statuses will be lifted up to the resulting status, or if chain
	 * already is a tree, new sub-status will be added.
	 * 
	 * @param status to be added or merged with the launch status.
	 */
	public void setLaunchStatus(IStatus status);

	/**
	 * Update average data transfer rate.
	 * 
	 * @param rate
	 *            transfer rate
	 */
	public void updateTransferRate(int rate);

	/**
	 * Update time to completion of download operation.
	 * 
	 * @param remains
	 *            time remaining
	 */
	public void updateTimeRemaining(int remains);

	/**
	 * Update the number of bytes that still need to be downloaded from network
	 * during current operation.
	 * 
	 * @param remaining
	 *            bytes remaining
	 */
	public void updateBytesRemaining(int remaining);

	/**
	 * Update the total number of bytes that need to be downloaded from network
	 * during current operation.
	 * 
	 * @param total
	 */
	public void updateTotalBytes(int total);
}
