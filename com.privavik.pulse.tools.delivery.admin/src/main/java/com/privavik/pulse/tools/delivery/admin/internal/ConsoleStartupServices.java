/*
 * Sets up the Delivery Service admin console through one shared instance: startup() prepares
 * client paths and services, then marks the instance started. initializeCommunications() blocks on
 * this object's monitor until that flag is set, then installs connection settings and a Maynstall
 * client for the server URL. login() authenticates against the delivery web service, syncs local
 * data (possibly discarding local changes), fills the AdminConsoleRoot singleton, starts event
 * listening and notifies authentication listeners. Proxy settings gathered in the proxyData
 * properties are persisted and applied as the active connection settings by saveProxyData(), and
 * proxy listeners are told about changes through notifyProxyChange().
 */
package com.privavik.pulse.tools.delivery.admin.internal;

import com.privavik.pulse.client.common.shortcut.PlatformServices;
import com.privavik.pulse.client.common.widgets.ITransProgressMonitor;
import com.privavik.pulse.client.delivery.ws.DeliveryWebServiceClient;
import com.privavik.pulse.client.delivery.ws.WebServiceException;
import com.privavik.pulse.client.delivery.ws.events.EventsService;
import com.privavik.pulse.client.metavc.DataService;
import com.privavik.pulse.client.metavc.DeliveryDataService;
import com.privavik.pulse.client.metavc.PackageBuildMonitorService;
import com.privavik.pulse.client.metavc.model.AdminConsoleRoot;
import com.privavik.pulse.client.trans.ui.TransNotificationPopup;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.model.runtime.ServerRuntime;
import com.privavik.pulse.common.delivery.model.runtime.WSType;
import com.privavik.pulse.common.delivery.ws.DeliveryWebServiceRequest;
import com.privavik.pulse.common.delivery.ws.auth.AdminLoginRequest;
import com.privavik.pulse.common.delivery.ws.auth.AdminLoginResponse;
import com.privavik.pulse.installer.context.base.IConfigurationContext;
import com.privavik.pulse.tools.delivery.admin.model.DeliveryURLService;
import com.privavik.pulse.tools.delivery.admin.pages.IAdminDashboard;
import com.privavik.pulse.tools.delivery.admin.pages.TransDialogBrandingProvider;
import com.privavik.pulse.tools.delivery.admin.pages.login.LoginKeys;
import com.privavik.pulse.tools.delivery.admin.pages.system.ServerDiskSpaceService;
import com.privavik.pulse2.client.common.PulseBuild;
import com.privavik.pulse2.client.common.PulseClientPaths;
import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;
import com.privavik.pulse2.client.properties.PropertyServices;
import com.privavik.pulse2.client.updatesite.injector.UpdateSitesCacheService;
import com.privavik.pulse2.common.http.AbstractConnectionSettings;
import com.privavik.pulse2.common.http.CommunicationsLibrary;
import com.privavik.pulse2.common.http.CommunicationsServices;
import com.privavik.pulse2.common.http.ConnectionSettings;
import com.privavik.pulse2.common.http.SystemConnectionSettings;
import com.privavik.pulse2.common.util.SortedProperties;
import com.privavik.pulse2.common.util.StringUtil;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.MessageFormat;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.SortedSet;
import java.util.logging.Level;

import org.eclipse.core.internal.net.ProxyData;
import org.eclipse.core.net.proxy.IProxyData;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.URIUtil;
import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.equinox.p2.core.UIServices;
import org.eclipse.equinox.security.storage.ISecurePreferences;
import org.eclipse.equinox.security.storage.SecurePreferencesFactory;
import org.eclipse.maynstall.client.core.MaynstallActionServices;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.osgi.framework.Version;

/**
 * Services which set up the Delivery Service console.
 */
@SuppressWarnings("restriction")
public class ConsoleStartupServices {

    /**
     * Posted to the display thread by login to show a non-blocking popup about discarded local
     * changes. It keeps its own reference to the set because login clears the DataService copy
     * right after reading it.
     */
    public class NotifyDiscardedChangesRunnable implements Runnable {

        private final Control parentControl;

        /**
         * Only the size is used, as the argument to the message pattern; a set of 3 files fills
         * the pattern's placeholder with 3.
         */
        private final SortedSet<File> discardedLocalChanges;

        private final IAdminDashboard dashboard;

        public NotifyDiscardedChangesRunnable(Control parentControl,
                SortedSet<File> discardedLocalChanges,
                IAdminDashboard dashboard) {
            this.parentControl = parentControl;
            this.discardedLocalChanges = discardedLocalChanges;
            this.dashboard = dashboard;
        }

        @Override
        public void run() {
            TransDialogBrandingProvider branding = new TransDialogBrandingProvider(
                    this.dashboard);
            IConfigurationContext context = this.dashboard.getConfiguration();
            String title = context
                    .get(LoginKeys.DISCARDED_LOCAL_CHANGES_TITLE);
            String message = MessageFormat.format(
                    context.get(LoginKeys.DISCARDED_LOCAL_CHANGES_MESSAGE),
                    this.discardedLocalChanges.size());
            // The popup is parented on the shell of the control passed to login and offers a
            // single "OK" button.
            TransNotificationPopup popup = new TransNotificationPopup(branding,
                    this.parentControl.getShell(), title, message, 2, new String[] { "OK" });
            popup.open();
        }
    }

    /**
     * Boolean key in the "admin.console" configuration node; when true, the discarded-changes
     * popup is not shown.
     */
    private static final String SKIP_NOTIFY_ON_RESET = "skip.notify.on.reset"; //$NON-NLS-1$

    /**
     * Integer key in the "admin.console" node giving idle minutes; only a positive value starts
     * the UITracker, and a missing key reads as -1.
     */
    private static final String RESET_ON_IDLE = "reset.on.idle"; //$NON-NLS-1$

    /**
     * Keys of the proxyData properties and of the plugin preference node; the secret goes to
     * secure preferences rather than the plain node.
     */
    public static final String PROXY_SERVER_SECRET = "proxy.server.secret"; //$NON-NLS-1$

    public static final String PROXY_SERVER_USER = "proxy.server.user"; //$NON-NLS-1$

    public static final String PROXY_SERVER_PORT = "proxy.server.port"; //$NON-NLS-1$

    public static final String PROXY_SERVER_URL = "proxy.server.url"; //$NON-NLS-1$

    /**
     * A value equal to "true" in any case selects system connection settings; any other value, or
     * none, selects an explicit proxy list.
     */
    public static final String PROXY_IS_SYSTEM = "proxy.is.system"; //$NON-NLS-1$

    /**
     * Name of a flag file in the configuration area; when present it forces one discard of local
     * content and is deleted as soon as it is seen.
     */
    private static final String CONSOLE_RESET_FLAG = "consoleReset.flag"; //$NON-NLS-1$

    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static ConsoleStartupServices INSTANCE = new ConsoleStartupServices();

    /**
     * Notified by fireClientAuthenticated at the end of a successful login.
     */
    private Set<IConsoleAuthenticationListener> listeners;

    /**
     * Set to true only at the end of a successful admin login; nothing here sets it back to false.
     */
    private boolean authenticated = false;

    /**
     * Set only after initializeCommunications has installed the connection settings; a malformed
     * URL leaves it false.
     */
    private boolean hasInitializedCommunications = false;

    /**
     * Guarded by this object's monitor: written in startup and waited on in
     * initializeCommunications.
     */
    private boolean hasStarted = false;

    private Set<IProxyChangeListener> pListeners;

    /**
     * Created lazily by getProxyData; while it is null, saveProxyData returns without doing
     * anything.
     */
    private Properties proxyData;

    private ConsoleStartupServices() {
        listeners = new HashSet<IConsoleAuthenticationListener>();
        pListeners = new HashSet<IProxyChangeListener>();
    }

    public static ConsoleStartupServices getInstance() {
        return INSTANCE;
    }

    public boolean isAuthenticated() {
        return authenticated;
    }

    public void startup() {
        // Clean up older contributed bundles before anything else
        PackPluginContributionsService.cleanUpOldContributedBundles();
        // Server access for property services is turned off before the persistence paths are set
        // up.
        PropertyServices.disableServerAccess();

        // Initialize persistence paths
        if (!PulseClientPaths.isInitialized()) {
            // The client paths are rooted at a ".meta" folder under the DataService base path, and
            // only when nothing has initialized them yet.
            PulseClientPaths.initializeDirect(new File(DataService
                    .getInstance().getBasePath(), ".meta")); //$NON-NLS-1$
        }

        P2Provider.initialize();

        UpdateSitesCacheService.setEnabled(false);

        // shell shortcut service
        PlatformServices.getInstance();

        // Setting the flag and calling notifyAll under the same lock wakes any thread already
        // blocked in initializeCommunications.
        synchronized (this) {
            hasStarted = true;
            notifyAll();
        }
    }

    /**
     * Returns OK after installing connection settings for the URL, or an ERROR status with the
     * UNKNOWN login-error code when the URL cannot be parsed.
     */
    public IStatus initializeCommunications(String url, Shell shell,
            IAdminDashboard dashboard) {
        synchronized (this) {
            // The loop re-checks the flag after every wake-up; interrupts are swallowed, so the
            // caller keeps waiting until startup has run.
            while (!hasStarted()) {
                try {
                    wait();
                } catch (InterruptedException e) {
                }
            }
        }

        URI uri = null;
        try {
            // A parse failure returns before any communications state changes.
            uri = URIUtil.fromString(url);
        } catch (URISyntaxException e) {
            return new Status(IStatus.ERROR, "com.privavik.pulse.tools.delivery.admin", //$NON-NLS-1$
                    AdminLoginResponse.AdminLoginError.UNKNOWN.code(), "", e); //$NON-NLS-1$
        }
        CommunicationsServices.initialize(uri, null, true);
        AbstractConnectionSettings lastKnownConnectionSettings = CommunicationsServices
                .getLastKnownGoodConnectionSettings();
        // When no last known good settings exist, system connection settings on the native HTTP
        // library are used for this URI.
        if (lastKnownConnectionSettings == null) {
            lastKnownConnectionSettings = new SystemConnectionSettings(
                    CommunicationsServices
                            .getLibrary("com.privavik.pulse2.common.http.native"), //$NON-NLS-1$
                    uri);
        }
        // Extended timeouts are switched off before the settings become active.
        lastKnownConnectionSettings.setUseExtendedTimeouts(false);
        CommunicationsServices.setActiveConnectionSettings(
                lastKnownConnectionSettings, false);
        CommunicationsServices.setActiveServerURI(uri);

        DeliveryPulseClient deliveryPulseClient = new DeliveryPulseClient(
                uri.getHost(), uri.getPort(), uri.getScheme());
        MaynstallActionServices.getInstance().setMaynstallClient(
                deliveryPulseClient);
        hasInitializedCommunications = true;
        return Status.OK_STATUS;
    }

    /**
     * Writes URL, port and user to the plugin preference node and the secret to secure preferences
     * with encryption requested, then builds the proxy list and makes matching connection settings
     * active. Callers fill the map from getProxyData before calling.
     */
    @SuppressWarnings("unchecked")
    public void saveProxyData() {
        if (proxyData == null)
            return;
        IEclipsePreferences prefs = new ConfigurationScope()
                .getNode("com.privavik.pulse.tools.delivery.admin"); //$NON-NLS-1$
        ISecurePreferences securePrefs = SecurePreferencesFactory.getDefault();
        // Stays empty unless both URL and port are non-empty. This local array shadows the field,
        // so this.proxyData below means the properties.
        IProxyData proxyData[] = new IProxyData[0];
        boolean isSystemProxy = "true".equalsIgnoreCase(this.proxyData //$NON-NLS-1$
                .getProperty(PROXY_IS_SYSTEM));
        try {
            String url = this.proxyData.getProperty(PROXY_SERVER_URL);
            String port = this.proxyData.getProperty(PROXY_SERVER_PORT);
            String username = this.proxyData.getProperty(PROXY_SERVER_USER);
            String secret = this.proxyData.getProperty(PROXY_SERVER_SECRET);

            // Null values are skipped rather than removed, so a value stored earlier under the
            // same key stays in the node.
            if (url != null) {
                prefs.put(PROXY_SERVER_URL, url);
            }
            if (port != null) {
                prefs.put(PROXY_SERVER_PORT, port);
            }
            if (username != null) {
                prefs.put(PROXY_SERVER_USER, username);
            }
            if (secret != null) {
                // A failed put is logged, and the secure store is flushed in either case.
                try {
                    securePrefs.put(PROXY_SERVER_SECRET, secret, true);
                } catch (Exception e) {
                    DeliveryLog
                            .io()
                            .log(Level.SEVERE,
                                    "Can not save proxy secure preferences", e); //$NON-NLS-1$
                } finally {
                    try {
                        securePrefs.flush();
                    } catch (Exception e) {
                        DeliveryLog
                                .io()
                                .log(Level.SEVERE,
                                        "Can not save proxy secure preferences", e); //$NON-NLS-1$
                    }
                }
            }
            // The key is written only when it is true, and removed otherwise so a stored "true"
            // does not persist.
            if (isSystemProxy) {
                prefs.put(PROXY_IS_SYSTEM, Boolean.toString(isSystemProxy));
            } else {
                prefs.remove(PROXY_IS_SYSTEM);
            }
            // A port that is not numeric makes parseInt throw; the node is still flushed by the
            // finally, but the exception then leaves the method before any connection settings
            // change.
            if (!StringUtil.isNullOrEmpty(url)
                    && !StringUtil.isNullOrEmpty(port)) {
                int portNumeric = Integer.parseInt(port);

                // The proxy entry is marked as needing authentication when either a user name or a
                // secret is present.
                IProxyData proxyData1 = new ProxyData(IProxyData.HTTP_PROXY_TYPE,
                        url, portNumeric, (username != null || secret != null),
                        null);
                if (username != null) {
                    proxyData1.setUserid(username);
                }
                if (secret != null) {
                    proxyData1.setPassword(secret);
                }
                proxyData = new IProxyData[] { proxyData1 };
            }
        } finally {
            try {
                prefs.flush();
            } catch (Exception e) {
                DeliveryLog.io().log(Level.SEVERE,
                        "Can not save proxy preferences", e);
            }
        }

        // Runs after the preferences are flushed, so a failure here leaves the saved preferences
        // in place.
        try {
            CommunicationsLibrary library = CommunicationsServices
                    .getLibrary("com.privavik.pulse2.common.http.native"); //$NON-NLS-1$
            // The target is the admin web-service URL with an empty path.
            URI uri = URIUtil.fromString(DeliveryURLService.getInstance()
                    .getURLTo(WSType.WSADMIN, "")); //$NON-NLS-1$
            AbstractConnectionSettings settings = null;
            // With a system proxy, credentials from the first proxy entry are attached to the
            // system settings; otherwise the explicit proxy list, possibly empty, is passed to
            // ConnectionSettings.
            if (isSystemProxy) {
                settings = new SystemConnectionSettings(library, uri);
                // The system-proxy branch reads the first proxy entry only when url and port are
                // both set.
                if (proxyData.length > 0) {
                    IProxyData data = proxyData[0];
                    UIServices.AuthenticationInfo info = new UIServices.AuthenticationInfo(
                            data.getUserId(), data.getPassword(), true);
                    settings.updateProxyCredentials(proxyData[0], info);
                }
            } else {
                settings = new ConnectionSettings(library, proxyData, null, uri);
            }
            // Marked as tested before activation; the second argument is true only for an
            // explicit, non-system proxy.
            settings.setHasBeenTested(true);
            CommunicationsServices.setActiveConnectionSettings(settings,
                    !isSystemProxy);

        } catch (Throwable t) {
            DeliveryLog
                    .admin()
                    .log(Level.INFO,
                            "Could not set the active connection settings", t); //$NON-NLS-1$
        }
    }

    /**
     * Returns the live map, not a copy; entries put into it are what saveProxyData later reads.
     */
    public Properties getProxyData() {
        if (proxyData == null)
            proxyData = new Properties();
        return proxyData;
    }

    public void addProxyChangeListener(IProxyChangeListener listener) {
        pListeners.add(listener);
    }

    public void notifyProxyChange() {
        if (pListeners.isEmpty())
            return;

        // Iterating over a copy lets a listener add or remove listeners while being notified.
        Set<IProxyChangeListener> _temp = new HashSet<IProxyChangeListener>(
                pListeners);
        for (Iterator<IProxyChangeListener> it = _temp.iterator(); it.hasNext();) {
            IProxyChangeListener listener = it.next();
            listener.notifyProxyChange();
        }
    }

    private boolean hasStarted() {
        return hasStarted;
    }

    /**
     * Returns ERROR statuses for non-admin users and failures, or the response status otherwise.
     * Validation errors are thrown, not returned, because they occur before the try block.
     */
    public IStatus login(String username, String password,
            IAdminDashboard dashboard, Control parent) {

        if (username == null || username.length() == 0) {
            throw new IllegalArgumentException(
                    "username cannot be null or the empty string"); //$NON-NLS-1$
        }
        if (password == null || password.length() == 0) {
            throw new IllegalArgumentException(
                    "password cannot be null or the empty string"); //$NON-NLS-1$
        }
        ITransProgressMonitor progressMonitor;
        try {
            progressMonitor = dashboard.getProgressProvider()
                    .newProgressMonitor();
            try {
                // Of the 13 progress units, 1 is used before the request, 1 after it, 8 by the
                // sync and 2 by loading the root.
                SubMonitor subMonitor = SubMonitor.convert(progressMonitor,
                        dashboard.getConfiguration().get(
                                LoginKeys.PROGRESS_AUTHENTICATING), 13);
                subMonitor.worked(1);
                AdminLoginRequest request = new AdminLoginRequest(username,
                        password);
                AdminLoginResponse response = DeliveryWebServiceClient
                        .getInstance().invoke(request);
                subMonitor.worked(1);
                // An unsuccessful response skips all setup and returns the response's own status.
                if (response.isSuccess()) {
                    // The user must be a system admin or admin of at least one group; a null or
                    // empty group list with no system-admin flag returns INVALID_USER before
                    // authentication is stored.
                    if (response.isSystemAdmin()
                            || (response.getAdminOfGroups() != null && !response
                                    .getAdminOfGroups().isEmpty())) {
                        if (response.isSystemAdmin()) {
                            DeliveryLog
                                    .admin()
                                    .log(Level.INFO,
                                            username
                                                    + " authenticated as a system admin.");//$NON-NLS-1$
                        } else {
                            DeliveryLog
                                    .admin()
                                    .log(Level.INFO,
                                            username
                                                    + " authenticated as a group admin of "
                                                    + response
                                                            .getAdminOfGroups());//$NON-NLS-1$
                        }
                    } else {
                        DeliveryLog
                                .admin()
                                .log(Level.INFO,
                                        username
                                                + " is not an admin of this system.");//$NON-NLS-1$
                        return new Status(
                                IStatus.ERROR,
                                "com.privavik.pulse.tools.delivery.admin", //$NON-NLS-1$
                                AdminLoginResponse.AdminLoginError.INVALID_USER.code(),
                                "User is not an admin of the system", null); //$NON-NLS-1$
                    }
                    // The authentication is stored on the shared client before syncing, so later
                    // web-service calls carry it.
                    DeliveryWebServiceClient.getInstance().setAuthentication(
                            response.getAuthentication());
                    progressMonitor
                            .setOverallTitle(dashboard.getConfiguration().get(
                                    LoginKeys.PROGRESS_RETRIEVING_DATA));
                    try {
                        // Besides deciding, this call rewrites the sync properties file on the
                        // path where no reset flag is found.
                        boolean shouldResetLocalContent = shouldDiscardLocalChanges(response
                                .getServerVersion());
                        DataService.getInstance().sync(subMonitor.newChild(8),
                                progressMonitor, shouldResetLocalContent);

                        /*
                         * if the local changes where discarded then notify the
                         * user about it by listing all the local changes that
                         * were discarded and present them to the user. The
                         * information needs to be displayed here because the
                         * in-memory reference of the discarded changes are only
                         * valid at this point.
                         * 
                         * The dialog is displayed in a non-blocking way.
                         */
                        if (shouldResetLocalContent) {
                            SortedSet<File> discardedLocalChanges = DataService
                                    .getInstance().getDiscardedLocalChanges();
                            // Cleared right away; the popup keeps its own reference to the set.
                            DataService.getInstance()
                                    .setDiscardedLocalChanges(null);
                            if (discardedLocalChanges != null
                                    && !discardedLocalChanges.isEmpty()
                                    && shouldAlertAboutDiscardedLocalChanges()) {
                                parent.getDisplay()
                                        .asyncExec(
                                                new NotifyDiscardedChangesRunnable(
                                                        parent,
                                                        discardedLocalChanges,
                                                        dashboard));
                            }
                        }
                    } catch (WebServiceException e) {
                        // A failed sync is only logged; login goes on to load the root and finish.
                        DeliveryLog
                                .admin()
                                .log(Level.WARNING,
                                        "Could not synchronize data, either the client is expired or there was a real error and sync will try again",
                                        e);
                    }
                    // Called after the sync, whether it succeeded or failed.
                    progressMonitor.hideDetails();

                    // The first AdminConsoleRoot from the data service becomes the singleton; if
                    // none is returned, next() throws and the generic catch turns it into an
                    // UNKNOWN error status.
                    AdminConsoleRoot.setInstance(DeliveryDataService
                            .getInstance()
                            .get(AdminConsoleRoot.class, subMonitor.newChild(2))
                            .iterator().next());
                    AdminConsoleRoot.getRoot().setEquivalentServerURL(
                            DeliveryURLService.getInstance().getURLTo(
                                    WSType.WSEND, "/")); //$NON-NLS-1$
                    AdminConsoleRoot.getRoot().setUserId(username);
                    AdminConsoleRoot.getRoot().setSystemAdmin(
                            response.isSystemAdmin());
                    AdminConsoleRoot.getRoot().setAuthorizedGroups(
                            response.getAdminOfGroups());
                    IEclipsePreferences prefs = new ConfigurationScope()
                            .getNode("admin.console"); //$NON-NLS-1$
                    if (prefs != null) {
                        // For example, a stored value of 15 starts idle tracking with 15 minutes;
                        // 0, negatives and a missing key leave it off.
                        int idleMinutesToReset = prefs.getInt(RESET_ON_IDLE,
                                -1);
                        if (idleMinutesToReset > 0) {
                            UITracker.getInstance().initialize(
                                    idleMinutesToReset, dashboard);
                        }
                    }
                    PackPluginContributionsService.initializeInstance();
                    // Listeners are fired only after the root, idle tracking and pack
                    // contributions are set up.
                    authenticated = true;
                    fireClientAuthenticated();
                    /* if the timeout is 0 then set it to run forever */
                    long maxOfflineTime = getMaxOfflineTime();
                    // Receives milliseconds from getMaxOfflineTime, where -1 stands for a zero or
                    // missing server timeout.
                    EventsService.getInstance().startListening(maxOfflineTime);

                    EventsService.getInstance().addListener(
                            new SyncEventListener(dashboard));
                    EventsService.getInstance().addListener(
                            PackageBuildMonitorService.getInstance());
                    ServerDiskSpaceService.getInstance().updateFreeDiskSpace();
                    // Custom notifications start only when the system property equals "true" in
                    // any case; the default is "false".
                    if (Boolean.valueOf(System.getProperty(
                            "com.privavik.secure.delivery.custom.notification",
                            "false"))) { //$NON-NLS-1$ //$NON-NLS-2$
                        new CustomNotificationsListenerJob().schedule();
                    }
                }
                // Reached for admin logins and for unsuccessful responses alike; the INVALID_USER
                // path returns earlier.
                return response.getStatus();

            } finally {
                // The monitor is closed on every path inside, including the early INVALID_USER
                // return and thrown exceptions.
                progressMonitor.done();
            }

        } catch (WebServiceException e) {
            // WebServiceException from the login request ends here as
            // AUTHENTICATION_NOT_AVAILABLE; sync errors of that type were already caught inside.
            return new Status(IStatus.ERROR, "com.privavik.pulse.tools.delivery.admin", //$NON-NLS-1$
                    AdminLoginResponse.AdminLoginError.AUTHENTICATION_NOT_AVAILABLE.code(), "", e); //$NON-NLS-1$
        } catch (Exception e) {
            return new Status(IStatus.ERROR, "com.privavik.pulse.tools.delivery.admin", //$NON-NLS-1$
                    AdminLoginResponse.AdminLoginError.UNKNOWN.code(), "", e); //$NON-NLS-1$
        }
    }

    /**
     * Converts the server's admin console timeout from seconds to milliseconds: 30 becomes 30000,
     * 0 or a missing runtime becomes -1, and a negative value is returned unchanged.
     */
    private long getMaxOfflineTime() {
        ServerRuntime serverRuntime = AdminConsoleRoot.getRoot()
                .getServerRuntime();
        long maxOfflineTime = serverRuntime != null ? serverRuntime
                .getAdminConsoleTimeOut() : -1;
        if (maxOfflineTime == 0) {
            maxOfflineTime = -1;
        } else if (maxOfflineTime > 0) {
            maxOfflineTime *= 1000;
        }
        return maxOfflineTime;
    }

    private void fireClientAuthenticated() {
        // Iterates the live set, so a listener that adds or removes listeners during the callback
        // can make the iterator fail.
        Iterator<IConsoleAuthenticationListener> it = listeners.iterator();
        while (it.hasNext()) {
            it.next().clientAuthenticated();
        }
    }

    public void addAuthenticationListener(IConsoleAuthenticationListener listener) {
        listeners.add(listener);
    }

    public void removeAuthenticationListener(
            IConsoleAuthenticationListener listener) {
        listeners.remove(listener);
    }

    public void removeProxyChangeListener(IProxyChangeListener listener) {
        pListeners.remove(listener);
    }

    /**
     * Indicates that the console has initialized the communications service.
     */
    public boolean hasInitializedCommunications() {
        return hasInitializedCommunications;
    }

    /**
     * Shows the alert unless the "admin.console" node has the skip flag set to true; a null node
     * also means alert.
     */
    private boolean shouldAlertAboutDiscardedLocalChanges() {
        IEclipsePreferences prefs = new ConfigurationScope()
                .getNode("admin.console"); //$NON-NLS-1$
        if (prefs == null) {
            return true;
        }
        return !prefs.getBoolean(SKIP_NOTIFY_ON_RESET, false);
    }

    /**
     * Checks whether it needs to reset the local changes. When the local data
     * path exists, this is the case if:
     * <ul>
     * <li/> Reset flag file is in the configuration area
     * <li/> Sync properties file doesn't exist
     * </ul>
     * The sync properties file is rewritten with the current client and server
     * versions.
     */
    private boolean shouldDiscardLocalChanges(Version serverVersion) {
        // Without a local data directory there is nothing to discard, and no sync properties file
        // is written.
        if (!DataService.getInstance().getBasePath().isDirectory()) {
            return false;
        }
        File dir = new File(Platform.getConfigurationLocation().getURL()
                .getFile());
        File resetFile = new File(dir, CONSOLE_RESET_FLAG);
        // The flag file is consumed, so the reset happens once; the sync properties file is not
        // rewritten on this path.
        if (resetFile.isFile()) {
            resetFile.delete();
            return true;
        }
        File syncPropertiesFile = getSyncPropertiesFile();
        // Existence is checked before writing, so the first run with a data directory but no file
        // returns true and later runs return false.
        boolean hasFile = syncPropertiesFile.isFile();
        SortedProperties prop = new SortedProperties();
        // The server version comes from the login response; the client version is this plugin's
        // build version.
        prop.setProperty("server.version", serverVersion.toString()); //$NON-NLS-1$
        prop.setProperty(
                "client.version", PulseBuild.getVersion("com.privavik.pulse.tools.delivery.admin").toString()); //$NON-NLS-1$ //$NON-NLS-2$
        try {
            Writer writer = new FileWriter(syncPropertiesFile);
            try {
                prop.store(writer, "Sync Properties: Generated file, do not modify"); //$NON-NLS-1$
            } finally {
                writer.close();
            }
        } catch (IOException e) {
            StringBuilder msg = new StringBuilder(
                    "Could not write sync properties file, "); //$NON-NLS-1$
            msg.append("this will force client migration on next startup"); //$NON-NLS-1$
            // If the write fails, the file stays missing and the next login discards local changes
            // again.
            DeliveryLog.admin().log(Level.SEVERE, msg.toString(), e);
        }
        if (hasFile) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Returns the path file to properties file
     * 
     * @return the properties file
     */
    private File getSyncPropertiesFile() {
        // The file sits directly in the DataService base path, beside the local data that its
        // absence causes to be discarded.
        File path = DataService.getInstance().getBasePath();
        return new File(path, "sync.properties"); //$NON-NLS-1$
    }
}
