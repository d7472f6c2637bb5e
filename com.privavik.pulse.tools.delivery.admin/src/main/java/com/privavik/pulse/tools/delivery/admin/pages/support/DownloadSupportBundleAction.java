/*
 * Downloads one assistance request's bundle from the server into a directory the user picks, then
 * offers to show it in the platform's file manager. run() asks for a directory and remembers the
 * last choice in the plugin's dialog settings. It then creates a progress monitor from the
 * dashboard and schedules a background job. The job requests the bundle's binary stream, copies it
 * to a name_id.zip file with progress, and posts either a completion popup or an error dialog to
 * the UI thread. The action is disabled while its own running flag or the paired delete action's
 * flag is set, and the job's finally block resets running.
 */
package com.privavik.pulse.tools.delivery.admin.pages.support;

import com.privavik.pulse.client.common.shortcut.PlatformServices;
import com.privavik.pulse.client.common.widgets.ITransProgressMonitor;
import com.privavik.pulse.client.delivery.ws.DeliveryWebServiceClient;
import com.privavik.pulse.client.trans.ui.ITransAction;
import com.privavik.pulse.client.trans.ui.TransMessageDialog;
import com.privavik.pulse.client.trans.ui.TransNotificationPopup;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliverySupportBundleMetadata;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.ws.BinaryWebServiceResponse;
import com.privavik.pulse.common.delivery.ws.support.DownloadSupportBundleRequest;
import com.privavik.pulse.tools.delivery.admin.container.AdminConsoleKeys;
import com.privavik.pulse.tools.delivery.admin.internal.Activator;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;
import com.privavik.pulse.tools.delivery.admin.pages.TransDialogBrandingProvider;
import com.privavik.pulse2.common.util.StreamServices;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;

public class DownloadSupportBundleAction implements ITransAction {

	/**
	 * The single bundle to download; when null, the action is disabled and both run() and the job
	 * return without doing any work.
	 */
	private DeliverySupportBundleMetadata support;

	private IAdminDashboard dashboard;

	private Composite parent;

	private boolean running;

	/**
	 * Optional; when set, a running delete disables this action.
	 */
	private DeleteSupportAction deleteAction;

	public DownloadSupportBundleAction(IAdminDashboard dashboard,
			Composite parent) {
		this.dashboard = dashboard;
		this.parent = parent;
	}

	public Image getImage() {
		return dashboard.getImages().get(SupportKeys.SUPPORT_DOWNLOAD_IMAGE);
	}

	public String getText() {
		return "Download assistance request";
	}

	/**
	 * The connectivity check and the null check happen before running is set. A cancelled dialog
	 * returns null, and the flag is reset here because no job is scheduled.
	 */
	public void run(int x, int y) {
		if (!dashboard.validateServerConnectivity(parent.getShell(),
				"Download Support")) {
			return;
		}

		if (support == null) {
			return;
		}

		running = true;

		// The last chosen directory is stored under a fixed key and offered as the start path next
		// time. It is written only when the user confirms, and the job persists it with
		// saveDialogSettings.
		IDialogSettings dialogSettings = Activator.getDefault()
				.getDialogSettings();
		String savePath = dialogSettings.get("support.download.directory");

		DirectoryDialog directoryDialog = new DirectoryDialog(
				parent.getShell(), SWT.SAVE);
		directoryDialog.setText("Download assistance request");
		directoryDialog
				.setMessage("Select the directory where you would like to save the assistance request.");
		if (savePath != null) {
			directoryDialog.setFilterPath(savePath);
		}

		String resultPath = directoryDialog.open();
		if (resultPath == null) {

			running = false;
			refresh();

		} else {
			dialogSettings.put("support.download.directory", resultPath);

			// The monitor is started on the UI thread with 100 units and handed to the job, which
			// reports into it and calls done() when it ends.
			ITransProgressMonitor monitor = dashboard.getProgressProvider()
					.newProgressMonitor();
			monitor.setOverallTitle("Downloading assistance request");
			monitor.beginTask("Downloading "+support.getPackageName(), 100);

			new DownloadSupportBundleJob(this, new File(resultPath), monitor)
					.schedule();
		}

	}

	/**
	 * Called from the job thread after a complete copy; the popup is posted to the UI thread and
	 * dropped if the display is already gone.
	 */
	public void downloadDone(File supportBundleFile) {
		// display download complete message
		Display display = parent.getDisplay();
		if (display != null && !display.isDisposed()) {
			display.asyncExec(new DownloadCompleteNotificationRunnable(
					supportBundleFile, display));
		}
	}

	/**
	 * Called from the download job's thread when the download failed. The error is posted to the UI
	 * thread and skipped if the display is already gone.
	 */
	public void downloadFailed() {
		final Display display = parent.getDisplay();
		if (display != null && !display.isDisposed()) {
			display.asyncExec(new Runnable() {
				public void run() {
					TransMessageDialog.openError(new TransDialogBrandingProvider(dashboard),
							display.getActiveShell(), "Download assistance request",
							"The assistance request could not be downloaded. See the log for details.");
				}
			});
		}
	}

	/**
	 * A non-static inner class, because it reads the dashboard for branding and for the icon.
	 */
	private final class DownloadCompleteNotificationRunnable implements
			Runnable {

		private final File supportBundleFile;

		private final Display display;

		private DownloadCompleteNotificationRunnable(File supportBundleFile,
				final Display display) {
			this.supportBundleFile = supportBundleFile;

			this.display = display;
		}

		public void run() {
			String[] buttons = new String[] { "OK", "Open file..." };
			String text = MessageFormat.format(
					"The assistance request has been saved to {0}",
					supportBundleFile.getAbsolutePath());

			Image dialogIconImage = dashboard.getImages().get(
					AdminConsoleKeys.ALERT_INFO_IMAGE_48);
			TransNotificationPopup popup = new TransNotificationPopup(
					new TransDialogBrandingProvider(dashboard),
					display.getActiveShell(), "Assistance request downloaded",
					text, dialogIconImage, buttons);

			if (popup.open() == 1) {// "Open file..." was pressed

				if (supportBundleFile != null) {
					openFileExplorer(supportBundleFile);
				}
			}
		}

		/**
		 * Builds one command per OS. On Windows it runs explorer.exe from SystemRoot with /select
		 * to highlight the file. On macOS it runs osascript with four -e lines that tell Finder to
		 * reveal the file and come to the front. On Linux it opens nautilus on the containing
		 * directory. exec runs the command with the file's parent as its working directory.
		 */
		private void openFileExplorer(File d) {

			List<String> list = new ArrayList<>();
			final String OS = Platform.getOS();

			try {
				if (Platform.OS_WIN32.equals(OS)) {
					String root = System.getenv("SystemRoot");
					list.add(root + "\\explorer.exe");
					list.add("/select,\"" + d.getAbsolutePath() + '"');
				} else if (Platform.OS_MACOSX.equals(OS)) {
					// escape the path for use inside an AppleScript string literal
					String scriptPath = d.getAbsolutePath().replace("\\", "\\\\")
							.replace("\"", "\\\"");
					list.add("/usr/bin/osascript");
					list.add("-e");
					list.add("tell application \"Finder\"");
					list.add("-e");
					list.add("reveal POSIX file \"" + scriptPath
							+ "\"");
					list.add("-e");
					list.add("activate");
					list.add("-e");
					list.add("end tell");
				} else if (Platform.OS_LINUX.equals(OS)) {

					// open the containing directory with nautilus

					File binFile = d;
					// nautilus is given a directory, so an existing file is replaced by its parent
					// folder; a path that is not an existing file is passed unchanged.
					if (binFile.isFile()) {
						binFile = binFile.getAbsoluteFile().getParentFile();
					}
					list.add("/usr/bin/nautilus");
					list.add(binFile.getAbsolutePath());

				}
				PlatformServices.getInstance().exec(d.getParentFile(), list);
			} catch (Throwable t1) {
				// on Linux, fall back to nemo
				if (Platform.OS_LINUX.equals(OS)) {
					// Reached after any Throwable from building or running the first command. On
					// Linux the list is rebuilt for nemo with the file path itself, and a second
					// IOException is logged together with this new list.
					list = new ArrayList<>();
					list.add("/usr/bin/nemo");
					list.add(d.getAbsolutePath());
					try {
						PlatformServices.getInstance().exec(d.getParentFile(),
								list);
					} catch (IOException e) {
						DeliveryLog
								.io()
								.log(Level.SEVERE,
										"Unable to open downloaded assistance request at "
												+ d + ".\nCommand array was: "
												+ list);
					}
				} else {
					// Other systems do not retry; the failure is logged with the command array
					// that was tried.
					DeliveryLog.io().log(
							Level.SEVERE,
							"Unable to open downloaded assistance request at "
									+ d + ".\nCommand array was: " + list);
				}

			}
		}
	}

	/**
	 * Enabled only when a bundle is set and neither this download nor a delete is running.
	 */
	public boolean isEnabled() {

		if (running) {
			return false;
		}

		if (deleteAction != null && deleteAction.isRunning()) {
			return false;
		}

		if (support != null) {
			return true;
		}

		return false;
	}

	/**
	 * Posted with asyncExec so the job thread can call it; the runnable checks disposal again,
	 * because the display may be disposed before it runs.
	 */
	public void refresh() {
		Display display = parent.getDisplay();
		if (display != null && !display.isDisposed()) {
			display.asyncExec(new DownloadSupportRefreshRunnable(parent,
					display));
		}
	}

	private static final class DownloadSupportRefreshRunnable implements
			Runnable {

		private final Display display;

		private Composite parent;

		private DownloadSupportRefreshRunnable(Composite parent,
				final Display display) {
			this.parent = parent;

			this.display = display;
		}

		public void run() {
			if (!display.isDisposed()) {
				parent.redraw();
			}
		}

	}

	public DeliverySupportBundleMetadata getSupport() {
		return support;
	}

	public void setDeleteAction(DeleteSupportAction deleteAction) {
		this.deleteAction = deleteAction;
	}

	public void setSupport(DeliverySupportBundleMetadata support) {
		this.support = support;
	}

	/**
	 * Background job that keeps the target directory and the monitor created in run().
	 */
	private static class DownloadSupportBundleJob extends Job {

		private DownloadSupportBundleAction downloadAction;

		private File targetDirectory;

		private ITransProgressMonitor progress;

		public DownloadSupportBundleJob(
				DownloadSupportBundleAction downloadAction,
				File targetDirectory, ITransProgressMonitor progress) {
			super("Download Assistance Request Job");
			this.downloadAction = downloadAction;
			this.targetDirectory = targetDirectory;
			this.progress = progress;
		}

		/**
		 * The monitor passed in by the job framework is unused; progress goes to the dashboard's
		 * monitor. 15 of 100 units are marked before the request, and 70 are given to the copy.
		 * The bundle is read from the action again here; a null bundle returns OK, and the finally
		 * block still resets running and ends progress.
		 */
		@Override
		protected IStatus run(IProgressMonitor monitor) {

			try {
				SubMonitor submonitor = SubMonitor.convert(progress);
				submonitor.beginTask("Downloading assistance request", 100);
				submonitor.worked(15);

				DeliverySupportBundleMetadata support = downloadAction
						.getSupport();
				if (support == null) {
					return Status.OK_STATUS;
				}

				try {

					if (targetDirectory != null) {

						// Persists the directory remembered by run() before the network call.
						Activator.getDefault().saveDialogSettings();

						DownloadSupportBundleRequest request = new DownloadSupportBundleRequest();
						request.setSupportBundleId(support.getId());

						// Any exception from here on, including a failed cast, is caught by the
						// catch below.
						BinaryWebServiceResponse response = (BinaryWebServiceResponse) DeliveryWebServiceClient
								.getInstance().invoke(request);

						// try-with-resources closes the server stream after the copy and the popup
						// request, or when an exception leaves the block.
						try (InputStream ins = response.getStream()) {

						// The copy's total ticks are the response length whenever it fits in an
						// int; for example, 5000000 bytes gives 5000000 ticks. A larger length
						// falls back to ins.available().
						SubMonitor submonitor_copy = submonitor.newChild(70);
						submonitor_copy.beginTask(
								"Download assistance request",
								(response.getLength() >= Integer.MIN_VALUE && response
										.getLength() <= Integer.MAX_VALUE) ? (int) response
										.getLength() : ins.available());

						File supportBundleFile = getSupportBundleFile(
								targetDirectory, support);

						FileOutputStream out = new FileOutputStream(
								supportBundleFile);
						// The file is closed and progress is finished even if the copy throws. A
						// partially written file is deleted.
						boolean copied = false;
						try {
							StreamServices.copy(ins, out, submonitor_copy);
							copied = true;
						} finally {
							out.close();
							progress.done();
							if (!copied)
								supportBundleFile.delete();
						}

						// The popup appears only after a complete copy. Any failure is logged,
						// shown to the user and returned as an error status of the job.
						downloadAction.downloadDone(supportBundleFile);
						}

					}
				} catch (Exception e) {
					// support is non-null at this point, because the null case already returned
					// before this try.
					DeliveryLog.io().log(
							Level.SEVERE,
							"Cannot download assistance request ["
									+ support.getId() + "]", e);
					downloadAction.downloadFailed();
					return new Status(IStatus.ERROR, Activator.getDefault()
							.getBundle().getSymbolicName(),
							"Cannot download assistance request", e);
				}

			} finally {
				// Runs on every exit path, including the null-bundle return and the error return;
				// the done() here covers paths that never reached the copy.
				downloadAction.setRunning(false);
				downloadAction.refresh();
				progress.done();
			}

			return Status.OK_STATUS;
		}

		/**
		 * The name is the bundle name, or the package name if that is null, followed by the id.
		 * For example "logs" with id 42 gives logs_42.zip. The id is a string, so it is never
		 * grouped by locale.
		 */
		private File getSupportBundleFile(File targetDirectory,
				DeliverySupportBundleMetadata support) {
			File result = null;
			if (support.getSupportBundleName() != null) {
				result = new File(targetDirectory,
						MessageFormat.format("{0}_{1}.zip",
								support.getSupportBundleName(), support.getId()));
			} else {
				result = new File(targetDirectory, MessageFormat.format(
						"{0}_{1}.zip", support.getPackageName(), support.getId()));
			}
			return result;
		}

	}

	/**
	 * Called from the job's finally block, on the job thread, to clear the busy flag.
	 */
	public void setRunning(boolean running) {
		this.running = running;
	}

}
