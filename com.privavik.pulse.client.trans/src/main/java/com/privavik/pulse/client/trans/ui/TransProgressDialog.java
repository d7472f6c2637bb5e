/*
 * Runs a task in a JFace progress dialog whose shell title and cancel button text come from the
 * constructor. run wraps the dialog's monitor in a wrapper that repeats beginTask, worked and done
 * to each extra monitor. It shows the message as a sub-task and runs the task on the wrapper.
 * After the task, even when it throws, it records whether the dialog's monitor was canceled, and
 * isCanceled returns that flag.
 */
package com.privavik.pulse.client.trans.ui;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.ProgressMonitorWrapper;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.widgets.Shell;

/**
 * Progress dialog with its own title, message and cancel label. Work reported to the dialog's
 * monitor is reported to the extra monitors as well.
 */
public class TransProgressDialog extends ProgressMonitorDialog {
	private final String title;
	private final String message;
	private final String cancelLabel;
	private final IProgressMonitor[] extraMonitors;
	private boolean canceled;

	public TransProgressDialog(Shell parent, String title, String message, String cancelLabel) {
		// With an empty array of extra monitors, the tee loops in run do nothing.
		this(parent, title, message, cancelLabel, new IProgressMonitor[0]);
	}

	public TransProgressDialog(Shell parent, String title, String message, String cancelLabel,
			IProgressMonitor[] extraMonitors) {
		super(parent);
		this.title = title;
		this.message = message;
		this.cancelLabel = cancelLabel;
		this.extraMonitors = extraMonitors;
	}

	@Override
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText(title);
	}

	@Override
	protected void createCancelButton(org.eclipse.swt.widgets.Composite parent) {
		super.createCancelButton(parent);
		// A null label keeps the text the superclass gave the button.
		if (cancelLabel != null)
			cancel.setText(cancelLabel);
	}

	@Override
	public void run(boolean fork, boolean cancelable, IRunnableWithProgress runnable)
			throws InvocationTargetException, InterruptedException {
		super.run(fork, cancelable, monitor -> {
			IProgressMonitor teed = new ProgressMonitorWrapper(monitor) {
				@Override
				public void beginTask(String name, int totalWork) {
					super.beginTask(name, totalWork);
					for (IProgressMonitor m : extraMonitors)
						m.beginTask(name, totalWork);
				}

				@Override
				public void worked(int work) {
					super.worked(work);
					for (IProgressMonitor m : extraMonitors)
						m.worked(work);
				}

				@Override
				public void done() {
					super.done();
					for (IProgressMonitor m : extraMonitors)
						m.done();
				}
			};
			// subTask is not overridden in the wrapper, so only the dialog shows the message and
			// the extra monitors never get it.
			if (message != null && !message.isEmpty())
				teed.subTask(message);
			try {
				runnable.run(teed);
			} finally {
				// Read in finally so the flag is set even when the runnable throws. The field
				// stays false until a run reaches this point.
				canceled = monitor.isCanceled();
			}
		});
	}

	public boolean isCanceled() {
		return canceled;
	}
}
