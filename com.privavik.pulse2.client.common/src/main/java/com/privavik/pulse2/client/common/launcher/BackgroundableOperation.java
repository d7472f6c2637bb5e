package com.privavik.pulse2.client.common.launcher;

import com.privavik.pulse2.client.common.launcher.state.FatalErrorDetails;
import com.privavik.pulse2.client.common.launcher.state.FatalErrorState;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.model.properties.PropertyScope;

import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.Job;

/**
 * A backgroundable operation. Progress monitors can be linked to and unlinked
 * from the operation even after it begins its work. This way, one may
 * 'detach' a monitor from the operation.
 */
public abstract class BackgroundableOperation {

	/**
	 * This set is also the lock for listener changes, the details flag and completion
	 * notification.
	 */
	protected final Set<IBackgroundableOperationListener> listeners;

	/**
	 * The operation result, set when the operation completed.
	 */
	protected volatile IStatus result;

	protected String title;

	protected String description;

	protected PropertyScope scope;

	protected ClientBlueprint blueprint;

	protected IBackgroundableOperationAware backgroundableAware;

	protected State parentState;
	protected State backState;

	/**
	 * Set by cancel(); after run returns it replaces whatever result run produced.
	 */
	protected boolean canceled;

	private BackgroundJob backgroundJob;
	// set whether progress details are available for viewing. Do not set this
	// directly,
	// but through setDetailsAvailable()
	private boolean detailsAvailableForViewing = false;
	private State state;
	private State successState;

	protected BackgroundableOperation(ClientBlueprint blueprint, String title,
			String description, PropertyScope scope,
			IBackgroundableOperationAware backgroundableAware, State backState) {
		this.title = title;
		this.description = description;
		this.scope = scope;
		this.blueprint = blueprint;
		this.listeners = new HashSet<IBackgroundableOperationListener>();
		this.backgroundableAware = backgroundableAware;
		this.backState = backState;
	}

	public String getErrorMessage() {
		return "The following unexpected error occurred:";
	}

	/**
	 * 
	 * @return the blueprint this operation was applied to.
	 */
	public final ClientBlueprint getBlueprint() {
		return blueprint;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public String getFinishText() {
		return "Working";
	}

	public PropertyScope getScope() {
		return scope;
	}

	public String getExtraText() {
		return null;
	}

	/**
	 * Before the first link backgroundJob is null and only the canceled flag is set.
	 */
	public void cancel() {
		canceled = true;
		if (backgroundJob != null) {
			backgroundJob.delegatingMonitor.setCanceled(true);
		}
	}

	/**
	 * Run the provisioning operation. Implementors should be reasonably tolerant
	 * of being set canceled, however a cancel cannot be guaranteed.
	 * 
	 * @param monitor
	 * @return
	 */
	public abstract IStatus run(IProgressMonitor monitor);

	/**
	 * The result is available (and non-null) only when the operation completed,
	 * and will be set prior to any listeners being notified of the operation's
	 * completion.
	 * 
	 * @return the operation result, or null if not completed
	 */
	public IStatus getResult() {
		return this.result;
	}

	/**
	 * Set an IProgressMonitor on this provisioning operation, starting the
	 * operation if it isn't already running. If your progress monitor is
	 * canceled, it will be delegated through the provisioning system to all the
	 * way back to the job that is running.
	 * 
	 * @param monitor
	 *            to be hooked up to the provisioning operation
	 * @return whether the operation's details are available for viewing
	 */
	public boolean linkToProgressMonitor(IProgressMonitor monitor) {
		// Only the first link creates and schedules the job; later links just attach another
		// monitor, so the work runs once.
		if (backgroundJob == null) {
			backgroundJob = createBackgroundJob();
			backgroundJob.schedule();
		}
		backgroundJob.delegatingMonitor.linkTo(monitor);
		return detailsAvailableForViewing;
	}

	/**
	 * Remove a progress monitor from an operation. If the monitor was added
	 * twice, it stays there. Does nothing if monitor was not linked to the
	 * operation.
	 * 
	 * @param monitor
	 *            to be removed from monitoring
	 */
	public void unlinkFromProgressMonitor(IProgressMonitor monitor) {
		// Before the first link there is no job and nothing to unlink.
		if (backgroundJob != null) {
			backgroundJob.delegatingMonitor.unlinkFrom(monitor);
		}
	}

	/**
	 * Implementors may override to provide a custom job to run this operation
	 * in.
	 * 
	 * @return job to run the operation in.
	 */
	protected BackgroundJob createBackgroundJob() {
		BackgroundJob job = new BackgroundJob();
		// Neither a user job nor a system job.
		job.setUser(false);
		job.setSystem(false);
		return job;
	}

	public String getBackgroundableLabel() {
		return "Run in background";
	}

	/**
	 * Add a listener to get notified about the completion of the operation.
	 * 
	 * @param listener
	 *            to be notified
	 */
	public final void addListener(IBackgroundableOperationListener listener) {
		synchronized (listeners) {
			listeners.add(listener);
		}
	}

	public final void removeListener(IBackgroundableOperationListener listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}

	public final void setDetailsAvailable(boolean detailsAvailable) {
		// Repeating the current value returns early, so listeners hear only transitions.
		if (this.detailsAvailableForViewing == detailsAvailable) {
			return;
		}

		// Flag and notifications change under the listeners lock, so they do not interleave with
		// add, remove or completion.
		synchronized (listeners) {
			this.detailsAvailableForViewing = detailsAvailable;
			for (IBackgroundableOperationListener listener : listeners) {
				if (detailsAvailable) {
					listener.detailsAvailable();
				} else {
					listener.detailsNotAvailable();
				}
			}
		}
	}

	/**
	 * @return label that will be shown on the button that should trigger opening
	 *         of details for this background operations. Must be shorter then
	 *         cca 18 characters.
	 */
	public String getShowDetailsLabel() {
		return "";
	}

	public String getHideDetailsLabel() {
		return "";
	}

	public IBackgroundOperationDetailsDialog openDetailsDialog(
			Object parent, IBackgroundOperationDetailsDialogCallback callback) {
		return null;
	}

	public void initRestoreState(State state) {
		this.state = state;
	}

	public State getRestoreState() {
		return state;
	}

	public void initSuccessState(State successState) {
		this.successState = successState;

	}

	public State getSuccessState() {
		return successState;
	}

	public void initActiveState(State parentState) {
		this.parentState = parentState;
	}

	public boolean belongsTo(Object owner) {
		// Matches only a String equal to the fully qualified class name; a Class object never
		// matches.
		if (getClass().getName().equals(owner)) {
			return true;
		}
		return false;
	}

	protected class BackgroundJob extends Job {

		protected DelegatingProgressMonitor delegatingMonitor = new DelegatingProgressMonitor();

		public BackgroundJob() {
			// The name is taken from getTitle() when the job is created, so later title changes do
			// not rename it.
			super(getTitle());
		}

		public BackgroundJob(String name) {
			super(name);
		}

		@Override
		protected IStatus run(IProgressMonitor monitor) {
			// detect cancellation
			delegatingMonitor.linkTo(monitor);

			if (backgroundableAware != null) {
				backgroundableAware.starting(BackgroundableOperation.this);
			}

			// Any Throwable, Errors included, becomes an ERROR status, so result is never left
			// null by a crash.
			try {
				result = BackgroundableOperation.this.run(SubMonitor
						.convert(delegatingMonitor));
			} catch (Throwable e) {
				Logger.getLogger(BackgroundableOperation.class.getName()).log(
						Level.WARNING, "Fatal error processing " + getTitle(),
						e);
				result = new Status(IStatus.ERROR,
						"com.privavik.pulse2.client.common.exec", "Fatal error processing "
								+ getTitle(), e);
			}
			delegatingMonitor.done();
			// Cancellation overrides the returned status, even a successful one.
			if (canceled) {
				result = new Status(IStatus.ERROR, "com.privavik.pulse2.client.common.exec",
						"User canceled processing of " + getTitle());
			}

			synchronized (listeners) {
				boolean handled = false;
				// Every listener is called, even after one has reported the result as handled.
				for (IBackgroundableOperationListener listener : listeners) {
					if (listener.operationCompleted(result)) {
						handled = true;
					}
				}

				if (backgroundableAware != null) {
					backgroundableAware.stopped(BackgroundableOperation.this);
				}
				
				// On cancel neither fallback runs. If nobody handled it, an ERROR becomes a
				// fatal-error state; otherwise a set success state is passed on.
				if (!canceled) {
					if (!handled && result.getSeverity() == IStatus.ERROR) {
						notifyUnhandledError();
					} else if (!handled && getSuccessState() != null) {
						notifyUnhandledSuccessState();
					}
				}
			}
			// The job always reports OK; the real outcome lives in result.
			return Status.OK_STATUS;
		}

		/**
		 * Without an aware callback the fatal-error state is built and then dropped.
		 */
		private void notifyUnhandledError() {
			FatalErrorDetails details = new FatalErrorDetails(backState,
					getTitle(), getDescription(), getErrorMessage(), result);
			FatalErrorState errorState = FatalErrorState.newFatalError(
					parentState, getBlueprint(), details);
			if (backgroundableAware != null) {
				backgroundableAware.unhandledResult(
						BackgroundableOperation.this, errorState);
			}

		}

		private void notifyUnhandledSuccessState() {
			if (backgroundableAware != null) {
				backgroundableAware.unhandledSuccessState(
						BackgroundableOperation.this, getSuccessState());
			}
		}

		@Override
		public boolean belongsTo(Object owner) {
			// Also answers for the Job's own family.
			if (BackgroundableOperation.this.belongsTo(owner)) {
				return true;
			}
			return super.belongsTo(owner);
		}
	}

}
