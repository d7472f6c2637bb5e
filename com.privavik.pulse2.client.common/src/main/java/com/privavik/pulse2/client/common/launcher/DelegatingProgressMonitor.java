package com.privavik.pulse2.client.common.launcher;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * This is a progress monitor that delegates all calls to an arbitrary number of
 * some other progress monitors. This allows to decouple the origin of progress
 * reporting from its masking and possibly switching.
 * 
 * A progress monitor that is "plugged-in" late can fast-forward to the
 * progress percentage, task and sub-task that matches what is going on in the
 * work. When un-hooking progress monitors, you should care to finish their
 * tasks through done().
 */
public class DelegatingProgressMonitor implements IProgressMonitor {

	private List<IProgressMonitor> delegates = new ArrayList<IProgressMonitor>();

	private String taskName;
	private String subTaskName;
	/**
	 * Kept in work units and capped at totalWork, so late monitors can be fast-forwarded.
	 */
	private double progress = 0;
	/**
	 * -1 means beginTask has not arrived yet; linkTo then only registers the monitor.
	 */
	private int totalWork = -1;
	private boolean done;
	private boolean canceled = false;

	public DelegatingProgressMonitor() {
	}

	@Override
	public synchronized void beginTask(String name, int totalWork) {
		this.taskName = name;
		this.totalWork = totalWork;
		for (IProgressMonitor delegate : delegates) {
			delegate.beginTask(taskName, this.totalWork);
		}
	}

	@Override
	public synchronized void done() {
		done = true;
		for (IProgressMonitor delegate : delegates) {
			delegate.done();
		}
	}

	@Override
	public synchronized void internalWorked(double work) {
		// With totalWork 100 and progress 95, a call with 10 records 100, yet delegates still
		// receive the full 10.
		progress = Math.min(totalWork, progress + work);
		for (IProgressMonitor delegate : delegates) {
			delegate.internalWorked(work);
		}
	}

	@Override
	public synchronized boolean isCanceled() {
		// a canceled delegate cancels this monitor and all other delegates
		if (canceled) {
			return true;
		}
		// Cancellation is found only when polled; one canceled delegate then cancels every other
		// delegate.
		for (IProgressMonitor delegate : delegates) {
			if (delegate.isCanceled()) {
				setCanceled(true);
				return true;
			}
		}
		return canceled;
	}

	@Override
	public synchronized void setCanceled(boolean value) {
		this.canceled = value;
		for (IProgressMonitor delegate : delegates) {
			delegate.setCanceled(value);
		}
	}

	@Override
	public synchronized void setTaskName(String name) {
		this.taskName = name;
		for (IProgressMonitor delegate : delegates) {
			delegate.setTaskName(taskName);
		}
	}

	@Override
	public synchronized void subTask(String name) {
		this.subTaskName = name;
		for (IProgressMonitor delegate : delegates) {
			delegate.subTask(subTaskName);
		}
	}

	@Override
	public synchronized void worked(int work) {
		progress = Math.min(totalWork, progress + work);
		for (IProgressMonitor delegate : delegates) {
			delegate.worked(work);
		}
	}

	/**
	 * Add monitor to the list of monitors receiving updates. Fast-forwards the
	 * monitor to the same progress state as this monitor is currently.
	 * 
	 * @param monitor
	 */
	public synchronized void linkTo(IProgressMonitor monitor) {
		delegates.add(monitor);
		if (totalWork == -1) {
			// wait for initial beginTask() to come in
			return;
		}
		monitor.beginTask(taskName, totalWork);
		if (done) {
			monitor.done();
		} else {
			monitor.internalWorked(progress);
			if (subTaskName != null) {
				monitor.subTask(subTaskName);
			}
			if (canceled) {
				monitor.setCanceled(canceled);
			}
		}
	}

	/**
	 * Removes one occurrence; a monitor linked twice stays linked once.
	 */
	public synchronized void unlinkFrom(IProgressMonitor monitor) {
		delegates.remove(monitor);
	}
}
