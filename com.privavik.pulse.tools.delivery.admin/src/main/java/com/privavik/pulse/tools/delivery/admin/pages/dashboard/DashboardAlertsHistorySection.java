/*
 * Shows an alerts-history section on the admin dashboard: a group whose body is a stack of four
 * views (a busy indicator, a "no alerts" message, an error message and the alerts table), with
 * only one visible at a time. createControls builds every widget and starts on the busy view. The
 * alerts content provider reports its retrieval state through StackSwitchingListener, which posts
 * UpdateStackRunnable to the UI thread to choose the visible view. The group's actions refresh the
 * alerts, or download server logs: a save dialog picks a file, then a background Job fetches the
 * logs through the delivery web service, writes them to that file, and posts notification popups
 * back to the display.
 */
package com.privavik.pulse.tools.delivery.admin.pages.dashboard;

import com.privavik.pulse.client.common.shortcut.PlatformServices;
import com.privavik.pulse.client.common.widgets.ITransProgressMonitor;
import com.privavik.pulse.client.delivery.ws.DeliveryWebServiceClient;
import com.privavik.pulse.client.metavc.model.AdminConsoleRoot;
import com.privavik.pulse.client.trans.ui.ITransAction;
import com.privavik.pulse.client.trans.ui.TransComposite;
import com.privavik.pulse.client.trans.ui.TransGroup;
import com.privavik.pulse.client.trans.ui.TransLabel;
import com.privavik.pulse.client.trans.ui.TransMessageDialog;
import com.privavik.pulse.client.trans.ui.TransNotificationPopup;
import com.privavik.pulse.client.trans.ui.TransTableViewer;
import com.privavik.pulse.client.trans.ui.TransWorkIndicator;
import com.privavik.pulse.common.delivery.model.ImageSize;
import com.privavik.pulse.common.delivery.model.exception.DeliveryException;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.ws.logs.ServerLogsDownloadRequest;
import com.privavik.pulse.common.delivery.ws.logs.ServerLogsDownloadResponse;
import com.privavik.pulse.installer.annotation.ImageKey;
import com.privavik.pulse.installer.annotation.TextKey;
import com.privavik.pulse.tools.delivery.admin.container.AdminConsoleKeys;
import com.privavik.pulse.tools.delivery.admin.pages.ConsoleModelObjectSection;
import com.privavik.pulse.tools.delivery.admin.pages.GridLayoutUtil;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;
import com.privavik.pulse.tools.delivery.admin.pages.TransDialogBrandingProvider;
import com.privavik.pulse2.common.util.StreamServices;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;

public class DashboardAlertsHistorySection extends ConsoleModelObjectSection<AdminConsoleRoot> {
    
    private TransGroup group;
    private TransComposite contentsControl;
    private TransTableViewer viewer;
    private StackLayout stackLayout;
    private TransComposite stack;
    private TransComposite workingControl;
    private TransComposite emptyControl;
    private TransWorkIndicator workIndicator;
    private AlertsContentProvider alertsProvider;
	/**
	 * Whole days of alert history; createControls converts it to milliseconds for the content
	 * provider.
	 */
	private int daysBack;
	/**
	 * Passed unchanged to the content provider.
	 */
	private int severityMask;
	private TextKey sectionTitle;
	private TextKey noAlertsMessage;
	private TransComposite errorControl;
	/**
	 * Set in createControls and used by the connectivity check and the notification popups, so
	 * actions must not run before the controls exist.
	 */
	private Shell shell;

    public DashboardAlertsHistorySection(IAdminDashboard dashboard, int daysBack, int severityMask, TextKey sectionTitle, TextKey noAlertsMessage) {
        super(dashboard);
        this.daysBack = daysBack;
        this.severityMask = severityMask;
        this.sectionTitle = sectionTitle;
        this.noAlertsMessage = noAlertsMessage;
    }

    public Control getControl() {
        return group;
    }

    /**
     * Must run before any action or listener callback, since those use the fields assigned here.
     */
    public Control createControls(Composite parent) {
        shell = parent.getShell();
        
        group = new TransGroup("alertshistorygroup", getDashboard().getBranding(), parent);
        group.setLayoutData(newGroupLayoutData());
        group.setText(getDashboard().getConfiguration().get(sectionTitle));
        GridLayout layout  = GridLayoutUtil.toGroupWithTableLayout(new GridLayout());
        group.setLayout(layout);
        // The true instance downloads all logs as a zip; the false instance downloads only the
        // last log.
        group.addAction(new DownloadServerLogAction(true));
        group.addAction(new DownloadServerLogAction(false));
        group.addAction(new RefreshAction());
        
        stack = new TransComposite("alertshistorystack", getDashboard().getBranding(), group);
        stack.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        stack.setBackgroundContributor(group);

        stackLayout = new StackLayout();
        stack.setLayout(stackLayout);
        
        // All four views are children of stack, so only stackLayout.topControl among them is
        // visible at once.
        workingControl = createWorkingControl(group, stack);
        emptyControl = createTextControl(noAlertsMessage, group, stack);
        errorControl = createTextControl(DashboardKeys.ALERTS_ERROR_MESSAGE, group, stack);
        
        contentsControl = new TransComposite("alertshistorycontents", getDashboard().getBranding(), stack);
        contentsControl.setLayout(GridLayoutUtil.toNoMarginLayout(new GridLayout()));
        contentsControl.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        contentsControl.setBackgroundContributor(group);
        
        viewer = new AlertsVisualization(getDashboard(), ImageSize.SIZE_16x16).createViewer(contentsControl);
        viewer.getControl().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        viewer.getTable().setBackgroundContributor(group);
        
        // The product is computed in int arithmetic, e.g. 7 days gives 7 * 24 * 3600000 =
        // 604,800,000 ms; results stay within int range only up to 24 days.
        alertsProvider = new AlertsContentProvider(daysBack * 24 * 3600000, severityMask, new StackSwitchingListener());
        viewer.setContentProvider(alertsProvider);
        // A fresh placeholder object is the viewer's input, so the viewer hands it to the content
        // provider; this class never reads it.
        viewer.setInput(new Object());
        
        // The busy view shows first, and RefreshAction stays disabled until the listener switches
        // to another view.
        stackLayout.topControl = workingControl;
        
        return group;
    }
    
    protected GridData newGroupLayoutData() {
        return new GridData(SWT.FILL, SWT.FILL, true, true);
    }

    private TransComposite createTextControl(TextKey textKey, TransGroup group, TransComposite parent) {
        TransComposite empty = new TransComposite("empty", getDashboard().getBranding(), parent);
        empty.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        GridLayout layout = GridLayoutUtil.toNoMarginLayout(new GridLayout());
        // A 40-pixel bottom margin lifts the centred label above the vertical middle of the area.
        layout.marginBottom = 40;
        empty.setLayout(layout);
        empty.setBackgroundContributor(group);
        
        TransLabel emptyLabel = new TransLabel(getDashboard().getBranding(), empty);
        emptyLabel.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, true));
        emptyLabel.setText(getDashboard().getConfiguration().get(textKey));
        emptyLabel.setBackgroundContributor(group);
        
        return empty;
    }

    private TransComposite createWorkingControl(TransGroup group, TransComposite parent) {
        TransComposite working = new TransComposite("working", getDashboard().getBranding(), parent);
        working.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        working.setLayout(GridLayoutUtil.toNoMarginLayout(new GridLayout()));
        working.setBackgroundContributor(group);
        
        workIndicator = new TransWorkIndicator(getDashboard().getBranding(), working, 40, 40, 4);
        workIndicator.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, true));
        workIndicator.setWorking(true);
        workIndicator.setBackgroundContributor(group);
        
        return working;
    }
    
    /**
     * Builds a command that shows the file in the platform's file manager, with the file's parent
     * folder as working directory. Windows uses explorer with /select, macOS runs an AppleScript
     * that tells Finder to reveal the file, and Linux opens the folder in nautilus. On any other
     * OS the command list stays empty.
     */
    private void openFileExplorer(File file) {
        List<String> commandsList= new ArrayList<String>();
        String os= Platform.getOS();
        
        try {
            if (Platform.OS_WIN32.equals(os)) {
                String systemRoot = System.getenv("SystemRoot");
                commandsList.add(systemRoot + "\\explorer.exe");
                commandsList.add("/select,\"" + file.getAbsolutePath() + "\"");
            } else if (Platform.OS_MACOSX.equals(os)) {
                commandsList.add("/usr/bin/osascript");
                commandsList.add("-e");
                commandsList.add("tell application \"Finder\"");
                commandsList.add("-e");
                commandsList.add("reveal POSIX file \"" + file.getAbsolutePath() + "\"");
                commandsList.add("-e");
                commandsList.add("activate");
                commandsList.add("-e");
                commandsList.add("end tell");
            } else if (Platform.OS_LINUX.equals(os)) {
                // nautilus receives the containing folder when the path is an existing regular
                // file, otherwise the path itself.
                File folder = file;
                if (folder.isFile()) {
                    folder = folder.getAbsoluteFile().getParentFile();
                }
                commandsList.add("/usr/bin/nautilus");
                commandsList.add(folder.getAbsolutePath());
            }
            PlatformServices.getInstance().exec(file.getParentFile(), commandsList);
        } catch (Throwable t) {
            if (Platform.OS_LINUX.equals(os)) {
                List<String> fallbackCommandsList = new ArrayList<>();
                fallbackCommandsList.add("/usr/bin/nemo");
                fallbackCommandsList.add(file.getAbsolutePath());
                try {
                    PlatformServices.getInstance().exec(file.getParentFile(), fallbackCommandsList);
                } catch (IOException e) {
                    DeliveryLog.io().log(Level.SEVERE, "Unable to open downloaded server log at " + file + ".\n" + "Command array was: "+fallbackCommandsList);
                }
            } else {
                DeliveryLog.io().log(Level.SEVERE, "Unable to open downloaded server log at " + file + ".\n" + "Command array was: "+commandsList);
            }
        }
    }

    public class RefreshAction implements ITransAction {

        public Image getImage() {
            return getDashboard().getImages().get(AdminConsoleKeys.COMMON_WS_REFRESH_16);
        }

        public String getText() {
            return getDashboard().getConfiguration().get(AdminConsoleKeys.COMMON_WS_REFRESH_LABEL);
        }

        /**
         * The click coordinates are ignored. The isEnabled check stops a second refresh from
         * starting while one is already shown as running.
         */
        public void run(int x, int y) {
            if (isEnabled()) {
                workIndicator.setWorking(true);
                stackLayout.topControl = workingControl;
                // Relayout is needed for a StackLayout to show its new top control.
                stack.layout(true, true);
				group.redraw();
                // The provider later reports a state through StackSwitchingListener, which
                // replaces the busy view and stops the indicator.
                alertsProvider.scheduleAlertsRefresh();
            }
        }

        public boolean isEnabled() {
            // Enablement comes from which view is on top, so there is no separate busy flag to
            // keep in sync.
            return stackLayout.topControl != workingControl;
        }
        
    }
    
    public class DownloadServerLogAction implements ITransAction {

		/**
		 * Selects the icon, label, default file name, filter extension and the request sent to the
		 * server.
		 */
		boolean downloadAll;
		
		public DownloadServerLogAction(boolean downloadAll) {
			this.downloadAll = downloadAll;
		}
		
        public Image getImage() {
        	ImageKey imageKey = (downloadAll)?AdminConsoleKeys.COMMON_WS_DOWNLOAD_ALL_LOGS_16:AdminConsoleKeys.COMMON_WS_DOWNLOAD_LAST_LOG_16;
            return getDashboard().getImages().get(imageKey);
        }

        public String getText() {
        	TextKey textKey = (downloadAll)?AdminConsoleKeys.COMMON_WS_DOWNLOAD_ALL_LOGS_LABEL:AdminConsoleKeys.COMMON_WS_DOWNLOAD_LAST_LOG_LABEL;
            return getDashboard().getConfiguration().get(textKey);
        }

        public void run(int x, int y) {
        	// The save dialog is skipped entirely if the connectivity check fails.
        	if (!getDashboard().validateServerConnectivity(shell, "Download Server Logs")) {
        		return;
        	}
        	// Open file dialog here
        	File file = null;
            boolean done = false;
            // Keeps prompting until the user picks a path that does not exist or confirms
            // overwriting one. Cancelling the dialog returns without starting a download.
            while (!done) {
                FileDialog dialog = new FileDialog(getControl().getParent().getShell(), SWT.SAVE);
                dialog.setText("Download Server Log");
                dialog.setFilterPath(System.getProperty("user.home"));
                dialog.setFileName((downloadAll)?"server-details.zip":"server-details.log");
                String[] extensions = (downloadAll)?
                		new String[] {"*.zip"}:new String[] {"*.log"};
                dialog.setFilterExtensions(extensions);
                String result = dialog.open();
                if (result == null) {
                    return;
                }
                
                file = new File(result);
                if (file.exists()) {
                    boolean confirm = TransMessageDialog.openConfirm(new TransDialogBrandingProvider(getDashboard().getBranding(), getDashboard()), getControl().getParent().getShell(), "Warning", result + " already exists. Do you want to replace it?");
                    if (confirm) {
                        done = true;
                    }
                } else {
                    done = true;
                }
            }

            //Now have a Job run the download to the chosen location
            ITransProgressMonitor progress = getDashboard().getProgressProvider().newProgressMonitor();
            progress.setOverallTitle("Downloading server logs");
            progress.beginTask("Downloading " + file.getName(), 100);
        	DownloadServerLogsJob job = new DownloadServerLogsJob("Downloading server logs", file, downloadAll, progress);
        	// Returns at once; the network call and file writing run in the job, off the UI
        	// thread.
        	job.schedule();
        }

        public boolean isEnabled() {
            return true;
        }
    }
    
    private class DownloadServerLogsJob extends Job {
        File file;
        boolean downloadAll;
        private ITransProgressMonitor progress;
        
        public DownloadServerLogsJob(String name, File file, boolean downloadAll, ITransProgressMonitor progress) {
            super(name);
            this.file = file;
            this.downloadAll = downloadAll;
            this.progress = progress;
        }
        
        /**
         * The job's own monitor argument is ignored; all progress goes to the monitor passed to
         * the constructor. Of its 100 units, 15 are marked before the web-service call and 80 are
         * given to the copy; progress.done closes the task.
         */
        protected IStatus run(IProgressMonitor monitor) {
        	ServerLogsDownloadRequest req = new ServerLogsDownloadRequest(downloadAll);
            ServerLogsDownloadResponse resp = null;
            SubMonitor child = SubMonitor.convert(progress);
            child.beginTask("Downloading server logs", 100);
            
            child.worked(15);
            
            // The display is taken once up front so popups can be posted to the UI thread. Each
            // post is skipped if the display has been disposed.
            Display display = getControl().getDisplay();
            try {
                resp = DeliveryWebServiceClient.getInstance().invoke(req);
                // A server response with an error status ends the job with no popup.
                if (resp.getStatus() != null && resp.getStatus().matches(IStatus.ERROR)) {
                    return Status.CANCEL_STATUS;
                }

            } catch (DeliveryException e) {
                if (!display.isDisposed()) {
                    display.asyncExec(new ShowNotificationPopupRunnable("Unable to download server logs", "Unable to retrieve logs from the server at this time.  Please connect directly to your " +
                    		                                                                     "Delivery Hub host and look in your [Data Files]\\logs directory.", true, null));
                }
                DeliveryLog.io().log(Level.SEVERE, "Error while trying to download server logs" + e.toString());
                return Status.CANCEL_STATUS;
            } finally {
                // The task is ended here only when the request failed. On success it stays open
                // for the copy step, which ends it itself.
                if (resp == null || (resp.getStatus() != null && resp.getStatus().matches(IStatus.ERROR))) {
                    progress.done();
                }
            }
            // The stream is only read when it is present and the reported length is positive;
            // otherwise the empty-data branch below runs.
            InputStream is = resp.getStream();
            
            if (is != null && resp.getLength() > 0) {
                // The copy's sub-task counts bytes, using the expected length as its total.
                int expectedLength = (int)resp.getLength();
                SubMonitor downloadingChild = child.newChild(80);
                downloadingChild.beginTask("Download server logs", expectedLength);
                FileOutputStream fos = null;
                try {
                    fos = new FileOutputStream(file);
                    StreamServices.copy(is, fos, downloadingChild);
                } catch (Exception e) {
                    if (!display.isDisposed()) {
                        display.asyncExec(new ShowNotificationPopupRunnable("Unable to save logs","Unable to save logs on " + file.getPath() + "\nPlease choose another location and try again" , true, null));
                    }
                    DeliveryLog.io().log(Level.SEVERE, "Error while trying to save the file " + file.getAbsolutePath() + "\n" + e.toString());
                    return Status.CANCEL_STATUS;
                } finally {
                    try {
                        fos.close();
                    } catch (Exception e2) {}
                    progress.done();
                }
            } else {
                progress.done();
                if (!display.isDisposed()) {
                    display.asyncExec(new ShowNotificationPopupRunnable("Unable to download server logs", "The server returned no log data.", true, null));
                }
                return Status.CANCEL_STATUS;
            }
            if (!display.isDisposed()) {
                // Only this popup passes the file, which enables its "Open file..." choice.
                display.asyncExec(new ShowNotificationPopupRunnable("Server log downloaded successfully","The server log has been downloaded to\n" + file.getPath(), false, file));
            }
            return Status.OK_STATUS;
        }
        
        /**
         * Runs on the UI thread via asyncExec and shows a branded notification. Error popups offer
         * only OK; success popups also offer opening the file.
         */
        private final class ShowNotificationPopupRunnable implements Runnable {
            
            private String title;
            private String message;
            private boolean isError;
            private File file;

            public ShowNotificationPopupRunnable(String title, String message, boolean isError, File file) {
                this.title = title;
                this.message = message;
                this.isError = isError;
                this.file = file;
            }
            
            public void run() {
                Image image = (isError)?getDashboard().getImages().get(AdminConsoleKeys.ALERT_ERROR_IMAGE_48):getDashboard().getImages().get(AdminConsoleKeys.ALERT_INFO_IMAGE_48);
                // Index 1 is "Open file...", which exists only in non-error popups.
                String[] options = (isError)?new String[] {"OK"}:new String[] {"OK", "Open file..."};
                TransNotificationPopup popup = new TransNotificationPopup(new TransDialogBrandingProvider(getDashboard()), shell, title, message, image, options);
                int choice = popup.open();
                // A null file means the popup has no file to open, so the choice is ignored.
                if (choice == 1 && file != null) {
                    openFileExplorer(file);
                }             
            }
        }
    }
    
    public class StackSwitchingListener implements IAlertsRetrievalListener {
        
        /**
         * May be called off the UI thread, so the view change is posted through asyncExec. Calls
         * that arrive after the stack is disposed are dropped.
         */
        public void setState(IAlertsRetrievalListener.AlertsRetrievalState state) {
            if (stack == null || stack.isDisposed()) {
                //it's gone
                return;
            } else {
                stack.getDisplay().asyncExec(new UpdateStackRunnable(state));
            }
            
        }
    }
    
    public class UpdateStackRunnable implements Runnable {
        private final IAlertsRetrievalListener.AlertsRetrievalState state;
        
        public UpdateStackRunnable(IAlertsRetrievalListener.AlertsRetrievalState state) {
            this.state = state;
        }
        
        /**
         * Maps the state to a view. EMPTY and any unlisted state both show the empty message.
         */
        public void run() {
            TransComposite control = null;
            switch (state) {
            case HAS_CONTENTS:
                control = contentsControl;
                break;
            case ERROR:
                control = errorControl;
                break;
            case EMPTY:
            default:
                control = emptyControl;
                break;
            }
            
            // Nothing changes if the view is already on top. For example, a first HAS_CONTENTS
            // after a refresh swaps the busy view for the table and stops the indicator, while a
            // repeated HAS_CONTENTS does nothing.
            if (!stackLayout.topControl.equals(control)) {
                stackLayout.topControl = control;
                stack.layout(true, true);
                workIndicator.setWorking(false);
                group.redraw();
            }
        }
    }
    
    @Override
    protected void modelChanged() {
    }
}
