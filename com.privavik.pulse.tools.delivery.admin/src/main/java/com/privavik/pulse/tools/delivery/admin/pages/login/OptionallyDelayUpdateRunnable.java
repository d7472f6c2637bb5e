/*
 * Shows the update question on the UI thread and acts as the gate the installer job waits on.
 * Choosing the first button reschedules this same runnable five minutes later through
 * RerunThisRunnableJob. Choosing the other button sets acceptedUpdate and wakes every thread
 * blocked in waitForAccepdedUpdate.
 */
package com.privavik.pulse.tools.delivery.admin.pages.login;

import com.privavik.pulse.client.trans.ui.TransNotificationPopup;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;
import com.privavik.pulse.tools.delivery.admin.pages.TransDialogBrandingProvider;

import org.eclipse.swt.widgets.Shell;

public class OptionallyDelayUpdateRunnable implements IUpdateAcceptance, Runnable {
	
	private final IAdminDashboard dashboard;
	
	private final Shell parentShell;
	
	/**
	 * Guarded by this object's monitor; it changes only from false to true, once the user picks
	 * update.
	 */
	private boolean acceptedUpdate = false;

	public OptionallyDelayUpdateRunnable( IAdminDashboard dashboard, Shell parentShell ) {
		this.dashboard = dashboard;
		this.parentShell = parentShell;
	}
	
	@Override
	public void waitForAccepdedUpdate() throws InterruptedException {
		synchronized (this) {
			// The loop rechecks the flag after each wakeup, so a spurious wakeup does not release
			// the waiter.
			while( !acceptedUpdate ) {
				wait();
			}
		}
	}

	@Override
	public void run() {
		// The shell can be gone by the time the post or a postponed rerun executes; then no dialog
		// is shown and waiters stay blocked.
		if( parentShell.isDisposed() ) {
			return;
		}
		
		TransDialogBrandingProvider brandingProvider = new TransDialogBrandingProvider( dashboard );
		String title = "Expired Admin Console";
		String message = "A new version of the Admin Console is available.  Because you have an older version, there are many features that are disabled.  Would you like to update your Admin Console now or postpone updating for 5 minutes?";
		String waitLabel = "Wait 5 minutes";
		String updateLabel = "Update now";
		long timeToWaitFor = 5 * 60 * 1000;
		
		// Index 0 is the first label in the array, the wait option. Any other result, including
		// index 1, counts as accepting the update.
		if( TransNotificationPopup.openQuestion( brandingProvider, parentShell, title, message, new String[] { waitLabel, updateLabel } ) == 0 ) {
			// The "wait" option was selected.  Wait five minutes and then open the dialog again.
			new CheckForClientUpdateCallback.RerunThisRunnableJob( this, parentShell.getDisplay() ).schedule( timeToWaitFor );
		} else {
			// The "update" option was selected.
			synchronized (this) {
				acceptedUpdate = true;
				notifyAll();
			}
		}
	}
}
