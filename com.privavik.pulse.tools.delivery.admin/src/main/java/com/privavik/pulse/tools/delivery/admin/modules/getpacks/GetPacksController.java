/*
 * Keeps one shared controller for the pack download screens. It caches branding images fetched
 * over the network, downloads installer files with size and MD5 checks and up to three attempts,
 * and queues installers for installation. initialize must run before getInstance; callers then
 * read the installer lists, fetch images through getImage (which falls back to downloadImage on a
 * cache miss) and queue work with addToInstall. The queue in toInstall is locked by addToInstall,
 * isInstalling, triggerNextInstall, installationComplete and installationFailed. Queue changes
 * reach registered listeners through runnables posted with asyncExec, so listeners are called on
 * the SWT UI thread.
 */
package com.privavik.pulse.tools.delivery.admin.modules.getpacks;

import com.privavik.pulse.client.common.widgets.ui.ImageServices;
import com.privavik.pulse.client.metavc.model.AdminConsoleRoot;
import com.privavik.pulse.client.trans.ui.ITransToDoItem;
import com.privavik.pulse.client.trans.ui.TransMessageDialog;
import com.privavik.pulse.common.delivery.model.IDValue;
import com.privavik.pulse.common.delivery.model.ImageSize;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePack;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersion;
import com.privavik.pulse.common.delivery.model.packs.install.SoftwarePackInstaller;
import com.privavik.pulse.common.delivery.model.packs.install.SoftwarePackInstallers;
import org.eclipse.core.runtime.URIUtil;
import com.privavik.pulse.installer.context.IScopedContextProvider;
import com.privavik.pulse.tools.delivery.admin.container.AdminConsoleKeys;
import com.privavik.pulse.tools.delivery.admin.internal.Activator;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;
import com.privavik.pulse.tools.delivery.admin.pages.TransDialogBrandingProvider;
import com.privavik.pulse.tools.delivery.admin.processors.NetworkSettingsServices;
import com.privavik.pulse2.common.http.CommunicationsServices;
import com.privavik.pulse2.common.util.BinarySignatureService;
import com.privavik.pulse2.common.util.StreamServices;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.logging.Level;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.osgi.framework.Version;

public class GetPacksController {

    // System property that, when set to "true", skips the file size and
    // checksum checks of downloaded installers
    private static final String SKIP_DOWNLOAD_CHECK_PROPERTY = "com.privavik.secure.get.packs.skip.file.checks";

    /**
     * Shared instance created by the first initialize call; getInstance throws
     * IllegalStateException while it is still null.
     */
    private static GetPacksController instance;

    /**
     * Image cache keyed first by image URL, then by size; entries are added only after a
     * successful download in downloadImage and are never removed here.
     */
    private Map<String, HashMap<ImageSize, Image>> images = new HashMap<String, HashMap<ImageSize, Image>>();

    /**
     * Install queue ordered by the installers' natural ordering; its first element is handed to
     * the next install job, and an installer stays in it until installationComplete or
     * installationFailed removes it.
     */
    private SortedSet<SoftwarePackInstaller> toInstall = new TreeSet<SoftwarePackInstaller>();

    private SoftwarePackInstallers softwarePackInstallers;

    private IAdminDashboard dashboard;

    /**
     * Listeners told about queued, finished and failed installs; the notifying runnables read this
     * list on the UI thread.
     */
    private List<IGetPacksStatusChangedListener> installerStatusChangedListeners = new ArrayList<IGetPacksStatusChangedListener>();

    /**
     * Private so that instances come only from initialize.
     */
    private GetPacksController(SoftwarePackInstallers softwarePackInstallers, IAdminDashboard dashboard) {
        this.softwarePackInstallers = softwarePackInstallers;
        this.dashboard = dashboard;
    }

    /**
     * A second call replaces the installer catalogue but keeps the dashboard passed on the first
     * call, so the cached images and the install queue carry over.
     */
    public static void initialize(SoftwarePackInstallers softwarePackInstallers, IAdminDashboard dashboard) {
        if (instance != null) {
            instance.softwarePackInstallers = softwarePackInstallers;
        } else {
            instance = new GetPacksController(softwarePackInstallers, dashboard);
        }
    }

    public static GetPacksController getInstance() {
        if (instance == null) {
            throw new IllegalStateException("GetPackUtils need to be initialized before use");
        }
        return instance;
    }

    /**
     * Returns the dashboard fixed at the first initialize call.
     */
    public IAdminDashboard getDashboard() {
        return dashboard;
    }

    public void addInstallerStateChangedListener(IGetPacksStatusChangedListener listener) {
        installerStatusChangedListeners.add(listener);
    }

    public void removeInstallerStateChangedListener(IGetPacksStatusChangedListener listener) {
        installerStatusChangedListeners.remove(listener);
    }

    public SortedSet<SoftwarePackInstaller> getAllInstallers() {
        return softwarePackInstallers.getInstallers();
    }

    public SortedSet<SoftwarePackInstaller> getPopularInstallers() {
        return softwarePackInstallers.getPopular();
    }

    /**
     * Fills the image cache with the 48x48 branding image of every popular and every listed
     * installer; a failed download is logged inside downloadImage and does not stop the loop.
     */
    public void downloadAllImages(Display display, IScopedContextProvider contextProvider, IProgressMonitor monitor) {
        // Total work is one unit per popular installer plus one per installer in the full list,
        // and each getImage call below takes one child unit, so 3 popular and 10 listed installers
        // give 13 units.
        SubMonitor convert = SubMonitor.convert(monitor, softwarePackInstallers.getPopular().size()
                + softwarePackInstallers.getInstallers().size());
        for (SoftwarePackInstaller installer : softwarePackInstallers.getPopular()) {
            getImage(installer.getBranding().getImageURL(), ImageSize.SIZE_48x48, display, contextProvider, convert
                    .newChild(1));
        }
        // An installer that also appears in the popular list is served from the cache here if its
        // first download succeeded, since both loops ask for the same 48x48 size.
        for (SoftwarePackInstaller installer : softwarePackInstallers.getInstallers()) {
            getImage(installer.getBranding().getImageURL(), ImageSize.SIZE_48x48, display, contextProvider, convert
                    .newChild(1));
        }
    }

    /**
     * Whenever the URL parses, it fetches the image even if the cache already holds it. On any
     * failure it returns the dashboard's alert image in the requested size instead of throwing,
     * and that fallback is not cached, so a later call tries the network again.
     */
    public Image downloadImage(String url, ImageSize size, IAdminDashboard dashboard, Display display,
            IScopedContextProvider contextProvider, IProgressMonitor monitor) {
        SubMonitor subMonitor = SubMonitor.convert(monitor, 100);
        URI uri;
        try {
            uri = URIUtil.fromString(url);
        } catch (URISyntaxException e) {
            DeliveryLog.io().log(Level.WARNING,
                    "Packs Install: Unable to download image from " + url, e);
            monitor.done();
            return Activator.getImage(size,
                    dashboard.getConfiguration().get(AdminConsoleKeys.ALERT_INFO_IMAGE_48));
        }

        // Read before the download; the inner map is created and stored only once the image has
        // been built.
        HashMap<ImageSize, Image> innerImages = images.get(url);
        Image image;
        // Network settings from the context provider apply for the duration of the fetch and are
        // reset in the finally block below on every later path, including the disposed-display
        // return.
        NetworkSettingsServices.getInstance().copyNetworkSettings(contextProvider);
        try {
            InputStream inputStream = CommunicationsServices.getContents(uri, subMonitor.newChild(100));
            try {
                // An SWT image needs a live display, so a disposed one returns the fallback image;
                // the inner finally still closes the stream.
                if (display.isDisposed()) {
                    DeliveryLog.io().log(Level.WARNING,
                            "Packs Install: Unable to download image from " + url + ". " + "Display is disposed");
                    return Activator.getImage(size, dashboard.getConfiguration().get(AdminConsoleKeys.ALERT_INFO_IMAGE_48) );
                }
                image = ImageServices.createScaled(inputStream, -1, -1);
                subMonitor.done();
            } finally {
                inputStream.close();
            }
        } catch (Throwable e) {
            // Catching Throwable makes network failures, stream errors and image decoding failures
            // all end in the same warning and fallback image.
            DeliveryLog.io().log(Level.WARNING,
                    "Packs Install: Unable to download image from " + url, e);
            monitor.done();
            return Activator.getImage(size,
                    dashboard.getConfiguration().get(AdminConsoleKeys.ALERT_INFO_IMAGE_48));
        } finally {
            NetworkSettingsServices.getInstance().resetConnectionSettings(contextProvider);
        }
        if (innerImages == null) {
            innerImages = new HashMap<ImageSize, Image>();
            images.put(url, innerImages);
        }
        // A later request for another size of the same URL adds a second entry to the same inner
        // map.
        innerImages.put(size, image);
        monitor.done();
        return image;
    }

    /**
     * Looks the image up in the cache and downloads it only on a miss; the passed monitor is
     * marked done on every path by the finally block.
     */
    public Image getImage(String url, ImageSize size, Display display, IScopedContextProvider contextProvider,
            IProgressMonitor monitor) {
        try {

            // A null URL yields the alert image in the requested size without touching the cache
            // or the network.
            if (url == null) {
                return Activator.getImage(size,
                        dashboard.getConfiguration().get(AdminConsoleKeys.ALERT_INFO_IMAGE_48));
            }
            HashMap<ImageSize, Image> innerImages = images.get(url);
            if (innerImages != null) {
                Image image = innerImages.get(size);
                if (image != null) {
                    return image;
                }
            }
            // A cache miss with no context provider returns null, not the fallback image, and
            // nothing is downloaded; callers must handle null here.
            if (contextProvider == null) {
                return null;
            }
            return downloadImage(url, size, dashboard, display, contextProvider, SubMonitor.convert(monitor));
        } finally {
            monitor.done();
        }
    }

    /**
     * True only when the admin console root knows the pack and one of its versions equals the
     * given string after OSGi parsing, so "1.0" and "1.0.0" match the same version; a malformed
     * version string makes parseVersion throw IllegalArgumentException.
     */
    public boolean isPackInstalled(String packId, String version) {
        SoftwarePack pack = AdminConsoleRoot.getRoot().getPackByID(packId);
        if (pack == null) {
            return false;
        }
        Version parseVersion = Version.parseVersion(version);
        for (SoftwarePackVersion softwarePackVersion : pack.getVersions()) {
            if (softwarePackVersion.getVersion().equals(parseVersion)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Valid means the string parses as a URI and that URI converts to a URL; any exception from
     * either step, such as a relative URI or a scheme with no URL handler, gives false.
     */
    public boolean isValidURL(String url) {
        try {
            URIUtil.fromString(url).toURL();
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Writes the installer file to localFile, overwriting it on each attempt, and returns an ERROR
     * status instead of throwing; the status carries a cause only for a malformed URL or an
     * exception during download.
     */
    public IStatus downloadInstaller(SoftwarePackInstaller installer, File localFile, IProgressMonitor monitor) {
        SubMonitor subMonitor = SubMonitor.convert(monitor);
        subMonitor.beginTask("Download installer", 100);
        URL url;
        try {
            // The URL is built once, so a malformed value is logged and reported before any
            // network access.
            url = URIUtil.fromString(installer.getInstallerURL()).toURL();
        } catch (Exception e) {
            DeliveryLog.io().log(Level.WARNING, MessageFormat
                    .format("Install Packs: The url {0} for Software Pack {1} {2} is not valid.",
                            installer.getInstallerURL(), installer.getBranding().getTitle(), installer.getBranding()
                                    .getVersion()));
            monitor.done();
            return new Status(IStatus.ERROR, "com.privavik.pulse.tools.delivery.admin", "Unable to install Software Pack "
                + installer.getBranding().getTitle() + " " + installer.getBranding().getVersion(), e);
        }

        InputStream contents = null;
        try {
            // Attempts left, shared by size and checksum failures. If the size mismatches every
            // time, the first failure drops it to 2 and retries, the second to 1 and retries with
            // "1 attempt left", and the third to 0 and returns ERROR, so the file is downloaded at
            // most three times.
            int countdown = 3;
            while (true) {
                // The stream from the previous attempt is closed before a new one is opened; close
                // errors are ignored.
                if (contents != null) {
                    try {
                        contents.close();
                    } catch (IOException e) {
                    }
                }
                // Each attempt takes 90 of the 100 progress units; setWorkRemaining(100) before a
                // retry resets the budget so the next attempt again gets 90.
                contents = CommunicationsServices.getContentsWithResume(URIUtil.toURI(url), subMonitor.newChild(90));
                FileOutputStream out = new FileOutputStream(localFile);
                try {
                    // The copy itself reports no progress to the caller's monitor.
                    StreamServices.copy(contents, out, new NullProgressMonitor());
                } finally {
                    if (out != null) {
                        try {
                            out.close();
                        } catch (IOException e) {
                        }
                    }
                }
                // The expected size comes from the installer description and is compared with the
                // length of the file as written on disk.
                long length = localFile.length();
                long downloadSize = installer.getDownloadSize();
                // With the property set to "true" the loop ends after the first download, skipping
                // both checks below.
                if ("true".equals(System.getProperty(SKIP_DOWNLOAD_CHECK_PROPERTY))) {
                    break;
                }
                if (length != downloadSize) {
                    countdown -= 1;
                    if (countdown > 0) {
                        DeliveryLog.io().log(Level.WARNING, MessageFormat.format(
                                "Install Packs: Downloaded installer for Software Pack {0} {1} is corrupted, "
                                        + "trying again, {2} {3} left.", installer.getBranding().getTitle(),
                                installer.getBranding().getVersion(), countdown, countdown == 1 ? "attempt"
                                        : "attempts"));
                        subMonitor.setWorkRemaining(100);
                        continue;
                    }
                    DeliveryLog.io().log(Level.WARNING, MessageFormat.format("Install Packs: Downloaded installer for Software Pack {0} {1} is corrupted, "
                            + "already tried 3 times, installation w.", installer.getBranding().getTitle(),
                            installer.getBranding().getVersion()));
                    return new Status(IStatus.ERROR, "com.privavik.pulse.tools.delivery.admin", MessageFormat
                            .format("Unable to download installer from {0} for Software Pack {1} {2}.",
                                    installer.getInstallerURL(), installer.getBranding().getTitle(), installer
                                            .getBranding().getVersion()));
                }
                // The MD5 check runs only when a checksum is given and the size already matched;
                // it is an exact string comparison with the hex MD5 of the file, so letter case
                // must agree.
                if (installer.getChecksum() != null
                        && !installer.getChecksum().equals(BinarySignatureService.calculateHexedMD5(localFile))) {
                    countdown -= 1;
                    if (countdown > 0) {
                        DeliveryLog.io().log(Level.WARNING, MessageFormat.format(
                                "Install Packs: Downloaded installer for Software Pack {0} {1} is corrupted, "
                                        + "trying again, {2} {3} left.", installer.getBranding().getTitle(),
                                installer.getBranding().getVersion(), countdown, countdown == 1 ? "attempt"
                                        : "attempts"));
                        subMonitor.setWorkRemaining(100);
                        continue;
                    }
                    DeliveryLog.io().log(Level.WARNING, MessageFormat.format("Install Packs: Downloaded installer for Software Pack {0} {1} is corrupted, "
                            + "already tried 3 times, installation w.", installer.getBranding().getTitle(),
                            installer.getBranding().getVersion()));
                    return new Status(IStatus.ERROR, "com.privavik.pulse.tools.delivery.admin", MessageFormat
                            .format("Unable to download installer from {0} for Software Pack {1} {2}.",
                                    installer.getInstallerURL(), installer.getBranding().getTitle(), installer
                                            .getBranding().getVersion()));
                }

                // Reached only when the size matches and the checksum either matches or is absent.
                break;
            }

        } catch (Exception e) {
            // Any exception from fetching, writing or hashing ends all retries at once; the
            // attempt counter applies only to size and checksum mismatches.
            DeliveryLog.io().log(Level.WARNING, MessageFormat.format(
                    "Install Packs: Unable to download installer from {0} for Software Pack {1} {2}.",
                    installer.getInstallerURL(), installer.getBranding().getTitle(), installer.getBranding()
                            .getVersion()));
            return new Status(IStatus.ERROR, "com.privavik.pulse.tools.delivery.admin", MessageFormat
                    .format("Unable to download installer from {0} for Software Pack {1} {2}.",
                            installer.getInstallerURL(), installer.getBranding().getTitle(), installer.getBranding()
                                    .getVersion()), e);
        } finally {
            // Closes the last attempt's stream and marks the caller's monitor done on every exit
            // from the loop, success or failure.
            if (contents != null) {
                try {
                    contents.close();
                } catch (IOException e) {
                }
            }
            monitor.done();
        }
        return Status.OK_STATUS;
    }

    /**
     * Can be called from any thread: the dialog opens later on the UI thread of the parent's
     * display, and nothing is shown if that display is already disposed.
     */
    public void showErrorOnUIThread(final String title, final String message, final Shell parent,
            final IAdminDashboard dashboard) {
        Display display = parent.getDisplay();
        if (!display.isDisposed()) {
            display.asyncExec(new Runnable() {
                public void run() {
                    TransMessageDialog.openError(new TransDialogBrandingProvider(dashboard), parent, title, message);
                }
            });
        }
    }
    
    /**
     * Adds the specified installer to the installation queue, if not already
     * queued.
     * 
     * @param installer
     *            the installer to be added to queue
     * @param contextProvider
     *            the context provider to be used to trigger the install job
     * @see #triggerNextInstall(IScopedContextProvider)
     */
    public synchronized void addToInstall(SoftwarePackInstaller installer, IScopedContextProvider contextProvider) {
        // The method is synchronized and also locks toInstall, the lock the other queue methods
        // take, so the membership check, the insert and the decision to start a job happen as one
        // step.
        synchronized (toInstall) {
        	// Duplicates are found through the set's ordering, and a duplicate neither
        	// re-announces nor restarts anything.
        	if (toInstall.contains(installer)){
        		return;
        	}
            
        	// Listener events for the installer and its missing requirements are posted before it
        	// enters the queue, but they arrive later on the UI thread.
        	markAsInstalling(installer);
            toInstall.add(installer);
            // Only the move from an empty queue to one entry starts a job; later entries wait
            // until triggerNextInstall is called again.
            if (toInstall.size() == 1){
                triggerNextInstall(contextProvider);
            }
		}
    }
    
    /**
     * Returns whether the specified installer is currently installing or not.
     * This method will consider dependencies, in such case it returns
     * {@code true} if the specified installer is either scheduled for install
     * or required by any installer scheduled for install.
     * 
     * @param installer
     *            the installer to be checked
     * @return {@code true} if the specified installer is currently installing
     * @see {@link SoftwarePackInstaller#getRequirements()}
     */
    public synchronized boolean isInstalling(SoftwarePackInstaller installer) {
        synchronized (toInstall) {
            if (toInstall.contains(installer)){
                return true;
            }
            // Only direct requirements of queued installers are checked: if A is queued and
            // requires B, isInstalling(B) is true, but a requirement of B is not found unless B
            // itself is queued.
            for(SoftwarePackInstaller softwarePackInstaller: toInstall){
                SortedSet<IDValue> requirements = softwarePackInstaller.getRequirements();
                if (requirements != null && !requirements.isEmpty()) {
                    for(IDValue dependencyID: requirements){
                        if (dependencyID.getId().equals(installer.getId())){
                            return true;
                        }
                    }
                }
            }
            return false;
        }
    }
    
    /**
     * Returns the SoftwarePackInstaller with the specified installation id
     * 
     * @param installationId
     *            the installation id
     * @return the SoftwarePackInstaller with the specified id, or
     *         {@code null} if not found
     */
    public SoftwarePackInstaller getInstaller(String installationId) {
        // Linear scan of the full catalogue; ids are compared with equals, so a null id finds
        // nothing.
        SortedSet<SoftwarePackInstaller> installers = getAllInstallers();
        for(SoftwarePackInstaller installer: installers){
            if (installer.getId().equals(installationId)){
                return installer;
            }
        }
        return null;
    }

    
    /**
     * Mark installer and all it's dependencies as installing. If application is
     * currently shutdown the events will be discarded
     * 
     * @param installer
     *            the installer to be marked
     */
    public void markAsInstalling(SoftwarePackInstaller installer) {
        // Requirements are gathered into a set ordered by PackInstallerDependencyComparator, so
        // their queued events are posted in that order.
        SortedSet<SoftwarePackInstaller> requirementsSet = 
                new TreeSet<SoftwarePackInstaller>(new PackInstallerDependencyComparator());
        // The returned status is not checked, so requirements found before a missing one are still
        // announced.
        populateRequirements(installer, requirementsSet);

        Display display = Display.getDefault();
        for(SoftwarePackInstaller requiredInstaller: requirementsSet){
            // The check is repeated for each event, so a display disposed partway through stops
            // the remaining posts.
            if (display.isDisposed() || installer == null){
                // Do nothing, we are possibly shutting down
                return;
            } 
            display.asyncExec(new PackInstallerAddedRunnable(requiredInstaller));
        }
        if (display.isDisposed() || installer == null){
            // Do nothing, we are possibly shutting down
            return;
        } 
        // The installer's own event is posted after all of its requirements' events, so listeners
        // see the requirements first.
        display.asyncExec(new PackInstallerAddedRunnable(installer));
    }

    /**
     * Carries one installer to the UI thread and reports it as queued to each listener in
     * registration order.
     */
    private final class PackInstallerAddedRunnable implements Runnable {
        private SoftwarePackInstaller installer;

        public PackInstallerAddedRunnable(SoftwarePackInstaller installer) {
            this.installer = installer;
        }

        public void run() {
            for (IGetPacksStatusChangedListener listener: installerStatusChangedListeners) {
                listener.packInstallQueued(installer);
            }
        }
    }

    /**
     * Collects the installers required by this installer whose packs are not
     * installed yet
     * 
     * @param installer
     *            the installer to start with
     * @param requiredSet
     *            the set to populate with required installers
     * @return {@link IStatus} indicating success of the operation
     */
    public IStatus populateRequirements(SoftwarePackInstaller installer, SortedSet<SoftwarePackInstaller> requiredSet) {

        // Only direct requirements are resolved; requirements of the found candidates are not
        // followed, and each requirement id is looked up in the full installer list.
        if (installer.getRequirements() != null && !installer.getRequirements().isEmpty()) {
            for (IDValue requirement : installer.getRequirements()) {
                boolean found = false;
                for (SoftwarePackInstaller candidate : getAllInstallers()) {
                    if (candidate.getId().equals(requirement.getId())) {
                        found = true;
                        // A candidate whose pack and version are already installed is found but
                        // left out, so an installed dependency never reaches the set.
                        if (!isPackInstalled(candidate.getPackId(), candidate.getPackVersion())) {
                            requiredSet.add(candidate);
                        }
                        break;
                    }
                }
                // The first unknown requirement ends the scan with an ERROR; requirements after it
                // are not examined, while those added before it stay in the set.
                if (!found) {
                    DeliveryLog.io().log(Level.WARNING,
                            MessageFormat.format("Pack Installs: Unable to find installer with id {0} required for {1} {2}",
                            requirement.getId(), installer.getBranding().getTitle(), installer.getBranding().getVersion()));
                    return new Status(IStatus.ERROR, "com.privavik.pulse.tools.delivery.admin", 
                            MessageFormat
                            .format("Pack Installs: Unable to find installer with id {0} required for {1} {2}",
                            requirement.getId(), installer.getBranding().getTitle(), installer.getBranding().getVersion()));
                }
            }
        }
        // Also returned when the installer has no requirements, leaving the set unchanged.
        return Status.OK_STATUS;
    }

    /**
     * Starts the next install job, if exists
     * 
     * @param contextProvider
     *            the context provider to be used for further downloads
     */
    public synchronized void triggerNextInstall(IScopedContextProvider contextProvider) {
        // The chosen installer is not removed here. It stays at the head of the queue until
        // installationComplete or installationFailed removes it, which keeps isInstalling true and
        // makes addToInstall treat it as a duplicate in the meantime.
        synchronized (toInstall) {
            if (toInstall.isEmpty()){
                return;
            }
            
            // The head of the sorted queue, so the next installer is chosen by natural ordering,
            // not by the order of addToInstall calls.
            SoftwarePackInstaller nextInstaller = toInstall.first();
            GetPacksInstallJob installJob = 
                new GetPacksInstallJob(nextInstaller, contextProvider, dashboard);
            installJob.schedule();
        }
    }

    /**
     * Mark the installation associated with the specified Packs Installer as
     * finished with an error.
     * 
     * @param installer
     *            the installer used for the installation
     */
    public synchronized void installationFailed(SoftwarePackInstaller installer) {
        // Removing the installer from the queue does not start the next install; that takes a
        // separate triggerNextInstall call.
        synchronized (toInstall) {
            toInstall.remove(installer);
        }
        Display display = Display.getDefault();
        if (display.isDisposed()) {
            // Do nothing, we are possibly shutting down
        } else {
            // The failure reaches listeners on the UI thread; when the display is disposed the
            // event is dropped.
            display.asyncExec(new PackInstallationFailedRunnable(installer));
        }
    }

    /**
     * Carries one failed installer to the UI thread and reports it to each listener.
     */
    private final class PackInstallationFailedRunnable implements Runnable {
        private SoftwarePackInstaller installer;

        public PackInstallationFailedRunnable(SoftwarePackInstaller installer) {
            this.installer = installer;
        }

        public void run() {
            for (IGetPacksStatusChangedListener listener: installerStatusChangedListeners) {
                listener.packInstallFailed(installer);
            }
        }
    }
    
    /**
     * Mark the installation associated with the specified Packs Installer as
     * finished successfully.
     * 
     * @param installer
     *            the installer used for the installation
     */
    public synchronized void installationComplete(SoftwarePackInstaller installer) {
        // Same queue removal as installationFailed; only the listener event differs.
        synchronized (toInstall) {
            toInstall.remove(installer);
        }
        Display display = Display.getDefault();
        if (display.isDisposed()) {
            // Do nothing, we are possibly shutting down
        } else {
            display.asyncExec(new PackInstallationCompleteRunnable(installer));
        }
    }

    /**
     * Reports a finished install to each listener on the UI thread.
     */
    private final class PackInstallationCompleteRunnable implements Runnable {
        private final SoftwarePackInstaller installer;

        private PackInstallationCompleteRunnable(SoftwarePackInstaller installer) {
            this.installer = installer;
        }

        public void run() {
            for (IGetPacksStatusChangedListener listener: installerStatusChangedListeners) {
                listener.packInstalled(installer);
            }
        }
    }
    
    /**
     * Used to create a pop-up error in the notification area
     * 
     * @param title  the error's title
     * @param message  the message
     * @param dashboard  the dashboard
     */
    public void createErrorTodo(final String title, final String message, final IAdminDashboard dashboard) {
        // A new to-do item is created on each call, so repeated errors each show their own entry.
        final ITransToDoItem toDoItem = dashboard.getToDoProvider().newToDoItem();
        Image errorImage = dashboard.getImages().get(AdminConsoleKeys.NOTIFICATION_ERROR_IMAGE);
        // The runnable passed here hides this same item when it runs.
        toDoItem.show(errorImage, title, "Click to dismiss", message, -1,
                new DismissErrorRunnable(toDoItem));
    }

    /**
     * Runnable to dismiss the todo item
     */
    private class DismissErrorRunnable implements Runnable {

        /**
         * The to-do item this runnable hides; set once in the constructor.
         */
        private ITransToDoItem item;

        public DismissErrorRunnable(ITransToDoItem item) {
            this.item = item;
        }

        public void run() {
            item.hide();
        }
    }

}
