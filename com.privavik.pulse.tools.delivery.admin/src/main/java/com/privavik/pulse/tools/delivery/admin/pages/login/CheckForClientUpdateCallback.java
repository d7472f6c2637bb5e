/*
 * Reacts to a client-expiration notice by polling the delivery web service for this client's
 * version as a background Eclipse job. The first clientHasExpired call schedules the job. Each run
 * sends the operating system, stores the returned public key and server extensions, and then
 * either reschedules itself or starts the update flow. When the server answers OUT_OF_DATE, a
 * prompt runnable is posted to the UI thread. That same runnable is handed to the download job as
 * its acceptance gate, so the installer runs only after the user chooses to update.
 */
package com.privavik.pulse.tools.delivery.admin.pages.login;

import com.privavik.pulse.client.delivery.ws.DeliveryWebServiceClient;
import com.privavik.pulse.client.delivery.ws.IClientExpirationCallback;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.ws.ping.CheckClientVersionRequest;
import com.privavik.pulse.common.delivery.ws.ping.CheckClientVersionResponse;
import com.privavik.pulse.common.delivery.ws.ping.InstallerMetadata;
import com.privavik.pulse.tools.delivery.admin.internal.ClientAuthenticationService;
import com.privavik.pulse.tools.delivery.admin.internal.ClientServerExtensionRegistry;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;

import java.util.logging.Level;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class CheckForClientUpdateCallback extends Job implements
		IClientExpirationCallback {

	/**
	 * Static, so an expiration notice on any instance starts polling. It is set only in
	 * clientHasExpired and never cleared, so later notices return at once.
	 */
	private static volatile boolean hasExpired = false;
	
	private final IAdminDashboard dashboard;
	
	private final Shell parentShell;
	
	public CheckForClientUpdateCallback( IAdminDashboard dashboard, Shell parentShell ) {
		super( "checking for client updates");
		this.dashboard = dashboard;
		this.parentShell = parentShell;
	}

	public void clientHasExpired() {
		if( hasExpired ) {
			return;
		}
		
		hasExpired = true;
		schedule();
	}
	
	/**
	 * Polling stops only on an OUT_OF_DATE answer. A normal answer retries after 30 s, and any
	 * exception, including a failed cast of the response, retries after 5 s. The status is OK in
	 * every case, so retries come from schedule, not from the job framework.
	 */
	@Override
	protected IStatus run(IProgressMonitor monitor) {
		CheckClientVersionRequest request = new CheckClientVersionRequest();
		request.setOperatingSystem(Platform.getOS() );
		
		try {
			CheckClientVersionResponse response = (CheckClientVersionResponse) DeliveryWebServiceClient.getInstance().invoke(request);
				
			// Save the key and extensions
			ClientAuthenticationService.getInstance().setPublicKey( response.getPublicKey() );
			ClientServerExtensionRegistry.getInstance().setActiveExtensions( response.getServerExtensions() );
			
			// Check if the client is out-of-date
			if( response.getResponseCode() == CheckClientVersionResponse.PingResponseCode.OUT_OF_DATE ) {
				InstallerMetadata installerMetadata = response.getInstallerMetadata();
				// The runnable is both the question dialog and the IUpdateAcceptance that the
				// download job blocks on. Posting it with asyncExec keeps this job thread from
				// waiting on the UI.
				OptionallyDelayUpdateRunnable runnable = new OptionallyDelayUpdateRunnable( dashboard, parentShell );
				parentShell.getDisplay().asyncExec( runnable );
				
				// No login page is passed, so the download job skips its setNoLongerWorking step.
				// scheduleIfNeeded ignores this call while its static flag is still set.
				DownloadAndRunConsoleInstallerJob.scheduleIfNeeded( installerMetadata, runnable, dashboard, null );
			} else {
				// Check again in 30 seconds
				schedule( 30 * 1000 );
			}
			
		} catch(Exception e) {
			DeliveryLog.admin().log( Level.SEVERE, "An exception occured while checking for client updates.", e );
			// Try again in 5 seconds
			schedule( 5 * 1000 );
		}
		
		return Status.OK_STATUS;
	}
	
	/**
	 * Posts a runnable back onto a display's UI thread when the job fires, so a delayed
	 * schedule(ms) becomes a delayed UI action. It is used to reopen the update question after the
	 * user postpones.
	 */
	public static class RerunThisRunnableJob extends Job {

		private final Runnable runnable;
		private final Display display;
		
		public RerunThisRunnableJob( Runnable runnable, Display display ) {
			super( "rerun" );
			this.runnable = runnable;
			this.display = display;
		}
		
		@Override
		protected IStatus run(IProgressMonitor monitor) {
			// The display may have been disposed during the delay; in that case nothing is posted.
			if( !display.isDisposed() ) {
				display.asyncExec( runnable );
			}
			
			return Status.OK_STATUS;
		}
	}
}
