/*
 * Runs the desktop application. It refuses to start a second instance by checking a lock on the
 * install location, puts an icon in the system tray, builds the main window and wires the
 * connections to it. It then runs the SWT event loop until the display is disposed. An error
 * thrown while dispatching an event is shown in a dialog with its stack trace and does not end the
 * loop. The finally block disposes the display on every return from inside the try, including the
 * early return.
 */
package com.privavik.pulse.tools.delivery.workservice.ui.internal;

import com.privavik.pulse.compatibility.ProfileLock;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.osgi.service.datalocation.Location;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Tray;
import org.eclipse.swt.widgets.TrayItem;

public class WorkserviceApplication implements IApplication {

	public Object start(IApplicationContext context) throws Exception {
		Display.setAppName("SDC Workservice");
		Display.setAppVersion("4.5.0");
		Display display = Display.getDefault();
		try {
			Location instanceLoc = Platform.getInstallLocation();
			// When getProfileLock returns null, the single-instance check is skipped and startup
			// continues.
			ProfileLock lock = ProfileLock.getProfileLock(new File(instanceLoc
					.getURL().getFile()), 1);
			if (lock != null) {
				IStatus status = lock.verifyOnlyLock();
				// A non-OK status is treated as another instance running. The lock is released
				// before the warning so that this process leaves nothing held.
				if (!status.isOK()) {
					lock.release();
					MessageDialog.openWarning(null, "Already Running",
							"Only a single instance of the SDC signing service can be run at a time.");
					return IApplication.EXIT_OK;
				}
			}
			Tray tray = display.getSystemTray();
			TrayItem trayItem = new TrayItem(tray, SWT.NONE);
			trayItem.setImage(Activator.getInstance().getImage(
					"sdc-icon16.png"));

			WorkserviceWindow window = new WorkserviceWindow();
			window.initializeShell(display);
			window.hookToTray(trayItem);
			// Setup calls back into the window through hookToConnections, so it must come after
			// the shell is initialized.
			new WorkserviceConnections().setup(window);

			window.focusOnShell();
			// The outer loop re-enters dispatching after a caught error, so one failing event does
			// not end the application.
			while (!display.isDisposed()) {
				try {
					while (!display.readAndDispatch())
						display.sleep();
				} catch (Throwable e) {
					StringWriter writer = new StringWriter();
					PrintWriter printWriter = new PrintWriter(writer);
					printWriter.println("Unexpected error occurred:");
					printWriter.println();
					e.printStackTrace(printWriter);
					printWriter.flush();
					MessageDialog.openError(display.getActiveShell(),
							"Unexpected Error", writer.toString());
				}
			}
		} finally {
			display.dispose();
		}
		return IApplication.EXIT_OK;
	}

	/**
	 * Left empty, since start returns only once its event loop ends.
	 */
	public void stop() {
	}

}
