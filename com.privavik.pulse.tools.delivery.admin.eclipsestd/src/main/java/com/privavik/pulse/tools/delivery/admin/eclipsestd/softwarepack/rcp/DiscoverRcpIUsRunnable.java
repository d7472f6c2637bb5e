/*
 * Finds the applications, products and splash bundles that an RCP package's artifact repositories
 * provide, and stores them on the package's RcpPackageDecorator. needsToRun must be called first.
 * It merges in the principal package when one is set, resolves the requirements and collects the
 * artifact URIs into a sorted set. It returns true only when the decorator reports that this set
 * needs a refresh. run then asks the delivery web service for the ids. If the server is still
 * scanning, run waits on this object until a listener for the matching background-task alerts
 * reports completion, and then asks again. The decorator's showBrowse flag records whether
 * browsing is available, and all user messages are posted asynchronously to the shell's display.
 */
package com.privavik.pulse.tools.delivery.admin.eclipsestd.softwarepack.rcp;

import com.privavik.pulse.client.common.shortcut.PlatformServices;
import com.privavik.pulse.client.delivery.ws.DeliveryWebServiceClient;
import com.privavik.pulse.client.delivery.ws.events.DeliveryEventListener;
import com.privavik.pulse.client.delivery.ws.events.EventsService;
import com.privavik.pulse.client.metavc.DataService;
import com.privavik.pulse.client.metavc.model.AdminConsoleRoot;
import com.privavik.pulse.client.trans.ui.TransMessageDialog;
import com.privavik.pulse.common.delivery.installer.BuildContext;
import com.privavik.pulse.common.delivery.installer.resolve.RCPPackageRequirementsService;
import com.privavik.pulse.common.delivery.installer.resolve.RepositoryURI;
import com.privavik.pulse.common.delivery.model.alert.Alert;
import com.privavik.pulse.common.delivery.model.alert.AlertIdentifier;
import com.privavik.pulse.common.delivery.model.alert.BackgroundTaskIdentifier;
import com.privavik.pulse.common.delivery.model.delegation.DelegatedPackagesMergeTool;
import com.privavik.pulse.common.delivery.model.deliverypack.DeliveryPackage;
import com.privavik.pulse.common.delivery.model.exception.DeliveryException;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.ws.event.AlertEvent;
import com.privavik.pulse.common.delivery.ws.event.DeliveryEvent;
import com.privavik.pulse.common.delivery.ws.event.EventType;
import com.privavik.pulse.common.delivery.ws.rcp.DiscoverRcpIDsRequest;
import com.privavik.pulse.common.delivery.ws.rcp.DiscoverRcpIDsResponse;
import com.privavik.pulse.tools.delivery.admin.jobs.testing.ClientMirrorURIProvider;
import com.privavik.pulse.tools.delivery.admin.jobs.testing.ClientPackageResolution;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;
import com.privavik.pulse.tools.delivery.admin.pages.TransDialogBrandingProvider;
import com.privavik.pulse.tools.delivery.admin.pages.deliverypackage.RcpPackageDecorator;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.logging.Level;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class DiscoverRcpIUsRunnable implements IRunnableWithProgress {

    
    private DeliveryPackage deliveryPackage;
    /**
     * needsToRun assigns this field, and run then reads and updates it, so the two share its
     * state.
     */
    private RcpPackageDecorator decorator;

    /**
     * Picks the TransMessageDialog variant that matches a MessageDialog type constant. Any other
     * type shows nothing.
     */
    private final class DisplayDialogRunnable implements Runnable {
        private String message;
        private String title;
        private int type;


        public DisplayDialogRunnable(String title, String message, int type) {
            this.message = message;
            this.title = title;
            this.type = type;
        }

        public void run() {
            switch (type) {
                case MessageDialog.ERROR:
                    // A new branding provider is built from the dashboard each time, so every
                    // dialog takes the dashboard's current branding.
                    TransMessageDialog.openError(new TransDialogBrandingProvider(dashboard), shell, title, message);
                    break;
                case MessageDialog.WARNING:
                    TransMessageDialog.openWarning(new TransDialogBrandingProvider(dashboard), shell, title, message);
                    break;
                case MessageDialog.INFORMATION:
                    TransMessageDialog.openInformation(new TransDialogBrandingProvider(dashboard), shell, title, message);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Posts the dialog with asyncExec so that it can be called from the worker thread that runs
     * the discovery. Nothing is shown once the display has been disposed.
     */
    void showDialog(String title, String message, int type) {
        Display display = shell.getDisplay();
        if (!display.isDisposed()) {
            display.asyncExec(new DisplayDialogRunnable(title, message, type));
        }
    }

    DiscoverRcpIUsRunnable(IAdminDashboard dashboard, DeliveryPackage deliveryPackage, String message, Shell shell) {
        this.dashboard = dashboard;
        this.deliveryPackage = deliveryPackage;
        this.message = message;
        this.shell = shell;
    }

    /**
     * Used only to build the branding provider for the dialogs.
     */
    private IAdminDashboard dashboard;

    private String message;

    private Shell shell;

    /**
     * Holds the artifact URIs in sorted order, so equal sets compare the same regardless of the
     * order they arrived in. It is set only when needsToRun gets past both of its early returns,
     * and run uses null here as its guard.
     */
    private TreeSet<URI> dependencyURIs;
    
    /**
     * Returns false in three cases: the URIs could not be read, there are no artifact URIs, or the
     * decorator already holds results for the same URIs. In each case showBrowse is set before
     * returning. It runs the full requirement resolution without progress reporting.
     */
    public boolean needsToRun() {

        decorator = deliveryPackage.getDecorator(RcpPackageDecorator.class, deliveryPackage);

        DeliveryPackage mergedPackage = deliveryPackage;
        // Unlike the line-up discovery, this merges whenever a principal package id is present,
        // without checking isSecondaryPackage.
        if (deliveryPackage.getPrincipalPackageId() != null) {
            DeliveryPackage principal = AdminConsoleRoot.getRoot()
                    .getPackageByID(deliveryPackage.getPrincipalPackageId().getId(),
                            AdminConsoleRoot.VersionedModelObjectFilter.ACTIVE);
            mergedPackage = DelegatedPackagesMergeTool.mergePackages(deliveryPackage, principal,
                    AdminConsoleRoot.getRoot().getDeliveryGroups(AdminConsoleRoot.VersionedModelObjectFilter.ACTIVE),
                    AdminConsoleRoot.getRoot());
        }        
        
        // scan the package to know if there are new sites to scan
        BuildContext context = new BuildContext(createDestinationDirectory(mergedPackage));
        ClientPackageResolution info = new ClientPackageResolution(mergedPackage, context, AdminConsoleRoot.getRoot());
        ClientMirrorURIProvider mirrorURIProvider = new ClientMirrorURIProvider();
        RCPPackageRequirementsService req = new RCPPackageRequirementsService(info, mirrorURIProvider, AdminConsoleRoot
                .getRoot().getServerRuntime());
        req.determineRequirements(new NullProgressMonitor());

        List<URI> artifactURIs = new ArrayList<URI>();

        try {
            for (RepositoryURI uri : req.getURIsForPackage()) {
                // Only artifact repositories are collected, and each is sent in its online-install
                // and upgrade form rather than the form used for resolution and builds.
                if (uri.isArtifact()) {
                    artifactURIs.add(uri.getUriForOnlineInstallsAndUpgrades());
                }
            }
        } catch (CoreException e) {
            DeliveryLog.io().log(Level.WARNING, "Unable to get URIs for package", e);
            showDialog("Error Discovering Requeriments", "Unable to discover package requeriments. Please try again later", MessageDialog.ERROR);
            decorator.setShowBrowse(false);
            return false;
        }        
        
        // An empty list means no RCP software has been added. The log names the package title,
        // while the dialog only says "this package".
        if (artifactURIs == null || artifactURIs.isEmpty()) {
            DeliveryLog.io().log(Level.WARNING, 
                    "No extra software has been added to this package. " +
                    "Before browsing for applications or products, make sure to add the Eclipse RCP software to " +
                    "package " + deliveryPackage.getBranding().getTitle());
            showDialog("No Requirements Found", 
                    "No extra software has been added to this package. " +
                    "Before browsing for applications or products, make sure to add the Eclipse RCP software to " +
                    "this package.", MessageDialog.INFORMATION);
            decorator.setShowBrowse(false);
            return false;
        }

        dependencyURIs = new TreeSet<URI>();
        dependencyURIs.addAll(artifactURIs);
        // When the decorator reports that the same URI set needs no refresh, the stored discovery
        // results are reused, and browsing is enabled without calling the server.
        if (!decorator.shouldRefresh(dependencyURIs)) {
            decorator.setShowBrowse(true);
            return false;
        }      
        return true;
    }
    
    /**
     * Blocks the calling thread for as long as the server is discovering. It must run off the UI
     * thread, because the dialogs are posted to that thread and the listener's events must be able
     * to wake this one.
     */
    public void run(IProgressMonitor monitor) {

        // Failing here stops a call that skips needsToRun, or a call after needsToRun returned
        // early, from sending a request without URIs.
        if (dependencyURIs == null) {
            throw new IllegalStateException("needsToRun must first be called");
        }

        SubMonitor progress = SubMonitor.convert(monitor, message, 100);

        try {

            // check if we can get a result
            String packageId = deliveryPackage.getId();
            DiscoverRcpIDsRequest request = new DiscoverRcpIDsRequest();
            request.setDependencyURIs(dependencyURIs);
            request.setPackageName(deliveryPackage.getBranding().getTitle());
            // The request id is the package id plus the current milliseconds, for example
            // "pkg1-123456". The listener accepts only background-task alerts with exactly this
            // task id.
            String requestId = packageId + "-" + System.currentTimeMillis();
            request.setRequestId(requestId);
            DiscoverRcpIDsResponse response = null;
            try {
                response = DeliveryWebServiceClient.getInstance().invoke(request);
            } catch (DeliveryException e) {
                DeliveryLog.io().log(Level.WARNING,
                        "Error discovering id IUs for package " + deliveryPackage.getBranding().getTitle(), e);
                showDialog("Error Discovering IUs", "Error discovering id IUs for this package. Please try again later.", MessageDialog.WARNING);
                decorator.setShowBrowse(false);
                return;
            }

            // When the server already has the answer, the results and the URI set are stored right
            // away and no listener is registered.
            if (!response.isDiscovering()) {
                // we can set the dependecies right now without the need to wait for any events
                decorator.setPackageRequeriments(dependencyURIs);
                decorator.setDiscoveredApplications(response.getDiscoveredApplications());
                decorator.setDiscoveredProducts(response.getDiscoveredProducts());
                decorator.setDiscoveredSplashBundles(response.getDiscoveredSplashBundle());
                decorator.setShowBrowse(true);
                return;
            }
            
            
            // The listener is registered only after the first response, so it must catch every
            // alert sent after that point for this request id.
            RcpDiscoveryEventListener listener = new RcpDiscoveryEventListener(requestId);
            EventsService.getInstance().addListener(listener);
            
            // Resets the monitor to 100 remaining units, so the listener's 0 to 100 percent maps
            // one-to-one onto ticks.
            progress.setWorkRemaining(100);
            int lastProgress = 0;
            
            while (true) {

                // Blocks until notifyProgress wakes this object, unless the listener is already
                // done. Each wakeup reports only the
                // delta since the last value, e.g. 25% then 60% adds 25 then 35 ticks.
                synchronized (this) {
                    // notifyProgress takes this same lock, so it cannot run between the isDone
                    // check and wait(). wait() releases the lock while it blocks.
                    try {
                        if (!listener.isDone()) {
                            wait();
                        }
                    } catch (InterruptedException e) {
                        EventsService.getInstance().removeListener(listener);
                        DeliveryLog.io().log(Level.WARNING, "An error occurred while discovering RCP IDs", e);
                        showDialog("Error Discovering IUs", "An error occurred while discovering RCP IDs. Please try again later.", MessageDialog.ERROR);
                        return;
                    }
                    
                    int inc = listener.getProgress() - lastProgress;
                    lastProgress = listener.getProgress();
                    progress.worked(inc);
                    
                    // If the task is not done, the loop goes back to waiting. A wakeup without a
                    // matching alert only adds a zero delta.
                    if (!listener.isDone()) {
                        continue;
                    }
                }

                // we are done, if we can get a result
                EventsService.getInstance().removeListener(listener);
                request = new DiscoverRcpIDsRequest();
                request.setDependencyURIs(dependencyURIs);
                request.setPackageName(deliveryPackage.getBranding().getTitle());
                requestId = packageId + "-" + System.currentTimeMillis();
                request.setRequestId(requestId);
                response = null;
                try {
                    response = DeliveryWebServiceClient.getInstance().invoke(request);
                } catch (DeliveryException e) {
                    DeliveryLog.io().log(Level.WARNING, "Error discovering id IUs for package " + deliveryPackage.getId(), e);
                    showDialog("Error Discovering IUs", "Error discovering id IUs for this package. Please try again later.", MessageDialog.WARNING);
                    decorator.setShowBrowse(false);
                    return;
                }
                
                // The server is asked only once after completion. If it still reports discovering,
                // run gives up with a warning instead of waiting again.
                if (response.isDiscovering()) {
                    DeliveryLog.io().log(Level.WARNING, "Error discovering id IUs for package " + deliveryPackage.getId() + ". The server is still scanning the sites to determine IUs.");                            
                    showDialog("Error Discovering IUs", "Error discovering id IUs for this package. The server is still scanning for Installable Units. Please try again later.", MessageDialog.WARNING);
                    decorator.setShowBrowse(false);
                    return;
                }
                
                // The URI set is stored together with the results, so that a later shouldRefresh
                // call can tell whether the same repositories were already scanned.
                decorator.setPackageRequeriments(dependencyURIs);
                decorator.setDiscoveredApplications(response.getDiscoveredApplications());
                decorator.setDiscoveredProducts(response.getDiscoveredProducts());
                decorator.setDiscoveredSplashBundles(response.getDiscoveredSplashBundle());
                decorator.setShowBrowse(true);
                return;

            }
        } finally {
            // This closes the caller's monitor on every return path and on any exception.
            monitor.done();
        }
    }

    /**
     * Wakes every thread waiting on this outer instance, which is the monitor that run waits on.
     * The listener calls it on whatever thread delivers the events.
     */
    private void notifyProgress() {
        synchronized (this) {
            notifyAll();
        }
    }

    /**
     * Builds basePath/work/<package id>/build/<current millis>. It deletes the existing build
     * directory first, which removes earlier timestamped runs for the package.
     */
    private File createDestinationDirectory(DeliveryPackage dp) {
        File root = DataService.getInstance().getBasePath();
        File packageBuildDir = new File(root, "work/" + dp.getId() + "/build");
        if (packageBuildDir.isDirectory()) {
            // clean the directory
            PlatformServices.getInstance().deleteAll(packageBuildDir, new NullProgressMonitor());
        }
        File destinationDir = new File(packageBuildDir, String.valueOf(System.currentTimeMillis()));
        return safeCreate(destinationDir);
    }
    
    /**
     * Makes up to three mkdirs attempts and returns as soon as the directory exists. Otherwise it
     * throws IllegalStateException with the absolute path.
     */
    private File safeCreate(File dir) {
        for (int i = 0; i < 3; i++) {
            if (!dir.exists()) {
                dir.mkdirs();
            }
            if (dir.exists()) {
                return dir;
            }
        }
        throw new IllegalStateException("Could not create directory [" + dir.getAbsolutePath() + "]");
    }

    /**
     * Follows one background task, identified by the request id, and turns its alerts into a done
     * flag and a whole-number percentage.
     */
    private class RcpDiscoveryEventListener implements DeliveryEventListener {

        private String taskId;
        boolean done = false;
        /**
         * Alert progress is compared as a fraction, where 1.0 means finished, while the stored
         * progress is in percent.
         */
        private static final double PROGRESS_DONE = 1.0;
        /**
         * Keeps the last percentage seen before completion. It is not updated by the alert that
         * marks the task done.
         */
        private int progress;

        public RcpDiscoveryEventListener(String taskId) {
            this.taskId = taskId;
        }

        /**
         * Events that are not alerts, alerts without a background-task identifier, and alerts for
         * other task ids are all ignored, and none of them wake the waiting thread.
         */
        public void received(DeliveryEvent event) {
            if (event.getType() == EventType.ALERT) {
                AlertEvent alertEvent = (AlertEvent) event;
                Alert alert = alertEvent.getAlert();
                AlertIdentifier identifier = alert.getIdentifier();
                if (!(identifier instanceof BackgroundTaskIdentifier)) {
                    return;
                }
                BackgroundTaskIdentifier bti = (BackgroundTaskIdentifier) identifier;
                if (taskId.equals(bti.getTaskId())) {
                    // The task counts as finished when progress is exactly 1.0 or the alert is no
                    // longer active. An inactive alert at, say, 40% therefore also ends the wait.
                    if (alert.getProgress() == PROGRESS_DONE || !alert.isActive()) {
                        done = true;
                    }
                    else{
                        done = false;
                        // The fraction is rounded to a percentage, for example 0.254 gives 25 and
                        // 0.256 gives 26.
                        this.progress = (int)Math.round(alert.getProgress()*100);
                    }
                    // Every matching alert wakes run, which then reports the progress delta and
                    // checks the done flag.
                    notifyProgress();
                }
            }
        }
        
        public boolean isDone(){
            return done;
        }
        
        public int getProgress(){
            return progress;
        }
    }

}
