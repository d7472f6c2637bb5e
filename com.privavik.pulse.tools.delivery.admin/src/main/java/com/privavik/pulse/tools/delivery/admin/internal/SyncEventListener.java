/*
 * Reacts to two server event types. A sync event from another originator logs the time since the
 * previous one, schedules a background SyncJob and refreshes free disk space. A data-files reset
 * event writes a flag file in the platform configuration directory and starts a countdown job that
 * shuts the console down for a restart. previousSync is the only state kept between events.
 */
package com.privavik.pulse.tools.delivery.admin.internal;

import com.privavik.pulse.client.common.widgets.ITransProgressMonitor;
import com.privavik.pulse.client.delivery.ws.events.DeliveryEventListener;
import com.privavik.pulse.client.metavc.DataService;
import com.privavik.pulse.client.trans.ui.ITransProgressProvider;
import com.privavik.pulse.client.trans.ui.ITransToDoItem;
import com.privavik.pulse.common.delivery.model.logging.DeliveryErrorService;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.ws.event.DataFilesResetEvent;
import com.privavik.pulse.common.delivery.ws.event.DeliveryEvent;
import com.privavik.pulse.common.delivery.ws.event.SyncEvent;
import com.privavik.pulse.installer.application.CommonInstallerApplication;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.tools.delivery.admin.container.AdminConsoleKeys;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;
import com.privavik.pulse.tools.delivery.admin.pages.login.LoginKeys;
import com.privavik.pulse.tools.delivery.admin.pages.system.ServerDiskSpaceService;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.logging.Level;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.graphics.Image;

/**
 * Listens to sync events and performs the sync as necessary. These events happen on the
 * sync socket.
 * 
 * A separate job is scheduled so that events are not processed on the socket thread.
 *
 */
public class SyncEventListener implements DeliveryEventListener {
	
	/**
	 * Empty flag file created in the platform configuration directory.
	 */
	private static final String CONSOLE_RESET_FLAG = "consoleReset.flag";

	private ITransProgressProvider progressProvider;

	private IConfigurationContext configuration;

	/**
	 * Millisecond timestamp of the last accepted sync event; 0 means none yet.
	 */
	private long previousSync;
	
	private IAdminDashboard dashboard;
	
	public SyncEventListener(IAdminDashboard dashboard) {
		this.dashboard = dashboard;
		progressProvider = dashboard.getProgressProvider();
		configuration = dashboard.getConfiguration();
	}

	public void received(DeliveryEvent event) {
		if (event instanceof SyncEvent) {
			SyncEvent syncEvent = (SyncEvent) event;
			// Events with a null originator, or one different from this client's, are processed.
			// Events carrying this client's own ID are skipped.
			if (syncEvent.getOriginatorID() == null || !syncEvent.getOriginatorID().equals(DataService.getInstance().getOriginatorID())) {
				if (previousSync > 0) {
					long ms = System.currentTimeMillis() - previousSync;
					DeliveryLog.io().log(Level.INFO, MessageFormat.format("Sync event received from server; {0,number}ms since last sync in this VM", ms));
				} else {
					DeliveryLog.io().log(Level.INFO, "Sync event received from server; first sync event in this VM");
				}
				
				
				// The timestamp is taken after logging. For example, events at 1,000 ms and 4,500
				// ms log 3,500ms for the second one.
				previousSync = System.currentTimeMillis();
				new SyncJob().schedule();
				
				// refresh the free disk space as well
				ServerDiskSpaceService.getInstance().updateFreeDiskSpace();
			}
		}
		
		// createNewFile returns false when the flag already exists, and that is not treated as a
		// failure. Only an IOException stops the countdown from being scheduled.
		if(event instanceof DataFilesResetEvent) {
			File confFile = new File(Platform.getConfigurationLocation().getURL().getFile());
			File lockFile = new File(confFile,CONSOLE_RESET_FLAG);
			try {
				lockFile.createNewFile();
			} catch (IOException e) {
				DeliveryLog.io().log(Level.SEVERE, "Unable to create reset admin console flag",e);
				return;
			}
			new ConsoleRestartProgressJob().schedule();
			
		}
	}
	
	private class ConsoleRestartProgressJob extends Job {

		/**
		 * Seconds remaining: 10*60 = 600.
		 */
		private int countdown=10*60;
		private ITransToDoItem restartTodoItem;
		private Image infoImage;
		
		public ConsoleRestartProgressJob() {
			super("Reset Admin Console Job");
			this.restartTodoItem = dashboard.getToDoProvider().newToDoItem();
			infoImage = dashboard.getImages().get(AdminConsoleKeys.NOTIFICATION_INFO_IMAGE);
		}

		@Override
		protected IStatus run(IProgressMonitor monitor) {
			// Reschedules itself every 1000 ms and updates the same to-do item each time. The
			// decrement follows the display, so 600 down to 0 are shown. The run that shows 0
			// drops countdown to -1, hides the item and shuts down.
			restartTodoItem.show(infoImage, "Restarting for Server Restore", 
					MessageFormat.format("Will restart on {0} seconds", Integer.valueOf(countdown)), 
					"The Delivery Hub have been restored to a previous state. We need to restart to sync with the Delivery hub.", -1, null);
			if (--countdown<0) {
				restartTodoItem.hide();
				shutdown();
			} else {
				schedule(1000);
			}
			return Status.OK_STATUS;
		}
				
		public void shutdown() {
			DeliveryLog.io().log(Level.INFO, "Admin Console will restart for Delivery Hub restore");
			CommonInstallerApplication.setRestartOnCompletion(true);
			dashboard.shutdown();
		}
		
	}
	
	private class SyncJob extends Job {

		SyncJob() {
			super("sync");
		}

		@Override
		protected IStatus run(IProgressMonitor pm) {
			// Any exception, including one from obtaining the monitor, goes to
			// DeliveryErrorService. The job itself always returns OK_STATUS.
			try {
				ITransProgressMonitor monitor = progressProvider.newProgressMonitor();
				try {
					// All 10 work units go to the single sync child. monitor.done() runs in
					// finally even when sync throws.
					SubMonitor subMonitor = SubMonitor.convert(monitor, configuration.get(LoginKeys.PROGRESS_AUTHENTICATING), 10);
					monitor.setOverallTitle(configuration.get(LoginKeys.PROGRESS_RETRIEVING_DATA));
					DataService.getInstance().sync(subMonitor.newChild(10), monitor);
				} finally {
					monitor.done();
				}
			} catch (Exception e) {
				DeliveryErrorService.getDefault().handle(IStatus.ERROR,0,"Unable to perform sync on event from server",e);
			}
			return Status.OK_STATUS;
		}
	}
}
