/*
 * Adapts an Eclipse IProgressMonitor to the launcher's progress interface. The standard progress
 * calls go straight to the wrapped monitor, and the launch status is held locally. The byte, time
 * and transfer-rate updates are accepted and dropped.
 */
package com.privavik.pulse2.client.common.launcher.internal;

import com.privavik.pulse2.client.common.launcher.ILaunchProgressMonitor;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

public class DelegateLauncherProgressMonitor implements ILaunchProgressMonitor {

	private final IProgressMonitor monitor;
	/**
	 * Null until setLaunchStatus is called, and never passed on to the wrapped monitor.
	 */
	private IStatus status;

	public DelegateLauncherProgressMonitor(IProgressMonitor monitor) {
		this.monitor = monitor;
	}

	public void beginTask(String name, int totalWork) {
		monitor.beginTask(name, totalWork);
	}

	public void done() {
		monitor.done();
	}

	public void internalWorked(double work) {
		monitor.internalWorked(work);
	}

	public boolean isCanceled() {
		return monitor.isCanceled();
	}

	public void setCanceled(boolean value) {
		monitor.setCanceled(value);
	}

	public void setTaskName(String name) {
		monitor.setTaskName(name);

	}

	public void subTask(String name) {
		monitor.subTask(name);
	}

	public void worked(int work) {
		monitor.worked(work);
	}

	public IStatus getLaunchStatus() {
		return status;
	}

	public void setLaunchStatus(IStatus status) {
		this.status = status;
	}

	/**
	 * No-op; the wrapped monitor has no matching call.
	 */
	public void updateBytesRemaining(int bytesRemaining) {
	}

	public void updateTimeRemaining(int timeRemaining) {
	}

	public void updateTotalBytes(int bytes) {
	}

	public void updateTransferRate(int bytesPerSecond) {
	}

}
