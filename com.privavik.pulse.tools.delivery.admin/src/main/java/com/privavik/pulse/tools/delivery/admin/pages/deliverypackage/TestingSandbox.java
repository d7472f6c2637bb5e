package com.privavik.pulse.tools.delivery.admin.pages.deliverypackage;

import com.privavik.pulse.client.metavc.model.AdminConsoleRoot;
import com.privavik.pulse.common.delivery.installer.BuildContext;
import com.privavik.pulse.common.delivery.installer.IPackageActivityListener;
import com.privavik.pulse.common.delivery.installer.PackageActivityResult;
import com.privavik.pulse.common.delivery.installer.build.PackageBuild;
import com.privavik.pulse.common.delivery.installer.resolve.PackageResolution;
import com.privavik.pulse.common.delivery.model.IModelDecorator;
import com.privavik.pulse.common.delivery.model.ModelObject;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.tools.delivery.admin.container.OutgoingChangesToDos;
import com.privavik.pulse.tools.delivery.admin.jobs.testing.ModelBuilder;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IStatus;

/**
 * Class used to hold the state of the test process associated with a package.
 * It also accepts requests to start testing and broadcasts testing state
 * changes to the interested parties. 
 *
 */
public class TestingSandbox implements IModelDecorator {

	/** the wrapped delivery package */
	private DeliveryPackage deliveryPackage;
	/** the dashboard */
	private IAdminDashboard dashboard;
	/** the testing history for this package */
	private List<TestingActivityResult> history = new ArrayList<TestingActivityResult>();
	/** the latest test results */
	private Map<TestingActivity, TestingActivityResult> results = new HashMap<TestingActivity, TestingActivityResult>();
	/** the latest activity or null if none */
	private TestingActivityResult latestActivity;
	/** registered listeners */
	private Set<ITestingSandboxListener> listeners = new HashSet<ITestingSandboxListener>();

	/**
	 * Returns the testing context associated with the provided delivery package
	 * @param dp the delivery package
	 * @param dashboard the dashboard
	 * @return the testing context holder
	 */
	public static TestingSandbox getSandbox (DeliveryPackage dp, IAdminDashboard dashboard) {
		// Instances come from the package's decorator lookup rather than a constructor; the
		// dashboard is passed as the cookie that initialize casts to IAdminDashboard.
		return dp.getDecorator(TestingSandbox.class, dashboard);
	}
	
	/**
	 * Get the decorated package
	 * @return the decorated package
	 */
	public DeliveryPackage getDeliveryPackage() {
		return deliveryPackage;
	}
	
	/**
	 * Selects and reveals the outgoing changes of the decorated package
	 */
	public void revealOutgoingChanges () {
		getDashboard().getNavigationManager().selectAndReveal(OutgoingChangesToDos.class, getDeliveryPackage());
	}
	
	/**
	 * Start the provided testing activity
	 * @param activity the activity to run
	 */
	public void runActivity(TestingActivity activity) {
		// ensure previous is complete
		if (latestActivity != null && latestActivity.isRunning()) {
			throw new IllegalStateException("Cannot start a " + activity + " while " + latestActivity + " is running");
		}
		
		// start activity
		latestActivity = new TestingActivityResult(this, activity);
		
		PackageActivityResult result = null;
		switch (activity) {
		case VERIFY:
			result = ModelBuilder.getInstance().startResolution(AdminConsoleRoot.getRoot(), deliveryPackage, latestActivity.newProgressMonitor());
			break;
		case BUILD:
			// BUILD uses the resolution from the last VERIFY, and INSTALL uses the build from the
			// last BUILD, so the activities are meant to run in the order VERIFY, BUILD, INSTALL.
			PackageResolution resolution = (PackageResolution) getResults(TestingActivity.VERIFY).getResult();
			result = ModelBuilder.getInstance().startBuild(resolution, dashboard, latestActivity.newProgressMonitor());
			break;
		case INSTALL:
			PackageBuild build = (PackageBuild) getResults(TestingActivity.BUILD).getResult();
			result = ModelBuilder.getInstance().startInstaller(build, latestActivity.newProgressMonitor());
			break;
		default:
			break;
		}

		// The result is registered and announced before the completion listener is attached, so
		// listeners see resultAdded before any resultStateChanged for this entry.
		latestActivity.setResult(result);
		addResult(latestActivity);
		// attach complete listener
		result.addListener(new CompletionListener(latestActivity));
	}
	/**
	 * Register the results
	 * @param result the result to add
	 */
	private void addResult (TestingActivityResult result) {
		// results keeps only the newest entry per activity, while history keeps every run in the
		// order it started.
		results.put(result.getActivity(), result);
		history.add(result);
		fireResultAdded(result);
	}
	/**
	 * Returns the result associated with the provided testing activity or null
	 * @param activity the testing activity
	 * @return the result or null if this activity has not been run
	 */
	public TestingActivityResult getResults(TestingActivity activity) {
		return results.get(activity);
	}
	/**
	 * Notify listeners of a new activity state.
	 * @param result the new activity state
	 */
	public void fireResultStateChanged (final TestingActivityResult result) {
		for (ITestingSandboxListener listener : listeners) {
			listener.resultStateChanged(result);
		}
	}
	/**
	 * Notify listeners of a new result being added
	 * @param result the result being added
	 */
	private void fireResultAdded (final TestingActivityResult result) {
		for (ITestingSandboxListener listener : listeners) {
			listener.resultAdded(result);
		}
	}
	/**
	 * Returns the latest activity or null
	 * @return the latest activity
	 */
	public TestingActivityResult getLatestActivity() {
		return latestActivity;
	}
	/**
	 * Returns true if the provided activity already has a result 
	 * @param activity the activity to check
	 * @return true if the activity already has results 
	 */
	public boolean hasActivityResult (TestingActivity activity) {
		return results.containsKey(activity);
	}
	/**
	 * Register a new listener. The listener should be removed once it is
	 * no longer needed. 
	 * @param listener the new listener
	 * @see {@link #removeListener(ITestingSandboxListener)}
	 */
	public void addListener (ITestingSandboxListener listener) {
		listeners.add(listener);
	}
	/**
	 * Unregister an existing listener
	 * @param listener the existing listener
	 * @see {@link #addListener(ITestingSandboxListener)}
	 */
	public void removeListener (ITestingSandboxListener listener) {
		listeners.remove(listener);
	}
	/**
	 * Remove the activity result
	 * @param results the activitys to remove
	 */
	public void removeActivityResults (TestingActivity... results) {
		for (TestingActivity result : results) {
			// Only the latest-results map is trimmed; history and latestActivity are left as they
			// are, and no listener is notified.
			this.results.remove(result);
		}
	}
	/**
	 * Reset testing (except for history)
	 */
	public void reset () {
		// History is kept and listeners are not notified here.
		results.clear();
		latestActivity = null;
	}
	/**
	 * Returns true of any activity running
	 * @return true if any activity is running
	 */
	public boolean hasAnyActivityRunning () {
		// Only the newest entry per activity is checked; entries dropped by reset or
		// removeActivityResults are not considered.
		for (TestingActivityResult tar : results.values()) {
			if (tar.isRunning()) return true;
		}
		return false;
	}
	
	/* (non-Javadoc)
	 * @see com.privavik.pulse.common.delivery.model.IModelDecorator#initialize(com.privavik.pulse.common.delivery.model.ModelObject, java.lang.Object)
	 */
	@Override
	public void initialize(ModelObject subject, Object cookie) {
		deliveryPackage = (DeliveryPackage) subject;
		dashboard = (IAdminDashboard) cookie;
	}	

	/**
	 * Get the list of results ordered by time, from oldest to newest
	 * @return the list of results, oldest to newest
	 */
	public List<TestingActivityResult> getHistory() {
		// This is a read-only view of the live list, so entries added later also appear to anyone
		// holding the view.
		return Collections.unmodifiableList(history);
	}

	public IAdminDashboard getDashboard() {
		return dashboard;
	}

	/**
	 * Completion listener.
	 */
	public class CompletionListener implements IPackageActivityListener {
		private final TestingActivityResult activityResult;
		/**
		 * Constructor with the activity result
		 * @param latestActivity
		 */
		public CompletionListener(
				TestingActivityResult latestActivity) {
			activityResult = latestActivity;
		}
		/* (non-Javadoc)
		 * @see com.privavik.pulse.common.delivery.installer.IPackageActivityListener#activityComplete()
		 */
		@Override
		public void activityComplete() {
			// Called when the package activity finishes; it marks the entry as done and reports
			// the new state to listeners.
			activityResult.setRunning(false);
			fireResultStateChanged(activityResult);
		}
	}

	/**
	 * Called when the package changes. 
	 * Clear the latest testing results but keep the history, appending a model changed entry.
	 */
	public void packageChanged() {
		reset();
		// only one model changed entry is allowed and only at the tail
		if (history.isEmpty() || history.get(history.size() - 1).getActivity() == TestingActivity.MODEL_CHANGED) {
			return; 
		}	
		
		// add model changed entry
		final TestingActivityResult result = new TestingActivityResult(this, TestingActivity.MODEL_CHANGED);
		// The marker is complete from the start and carries a result that always reports success,
		// so it never shows as running.
		result.setRunning(false);
		// plant a result
		result.setResult(new SuccessPackageResult(getDeliveryPackage(), new BuildContext(null)));
		// It is added straight to history rather than through addResult, so it never appears in
		// results or as the latest activity.
		history.add(result);
		fireResultAdded(result);
	}

	/**
	 * Result used only for MODEL_CHANGED entries: it always reports success and returns a null
	 * status.
	 */
	private final class SuccessPackageResult extends PackageActivityResult {
		private SuccessPackageResult(DeliveryPackage deliveryPackage,
				BuildContext ctx) {
			super(deliveryPackage, ctx);
		}
		@Override
		public boolean isSuccess() {
			return true;
		};
		@Override
		public IStatus getStatus() {
			return null;
		};
	}

	/**
	 * Called when the entire model is reloaded. The only option is to drop all testing history 
	 * and reset the package state.
	 */
	public void modelReloaded() {
		clearTestingSandbox();
	}

	private void clearTestingSandbox() {
		history.clear();
		results.clear();
		latestActivity = null;
		
		// A null result tells listeners that everything was cleared, so resultAdded
		// implementations must accept null.
		fireResultAdded(null);
	}
}
