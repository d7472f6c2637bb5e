/*
 * Acts as the OSGi activator for the exec plug-in. start records the bundle context and the
 * instance in static fields, creates the LaunchManager and opens a tracker for ILauncherLogin
 * services; stop undoes this and closes every ZipFile registered for cleanup. The static helpers
 * build Status and MultiStatus objects tagged with PLUGIN_ID. The login lookups read the tracker,
 * so they work only between start and stop, and both give the no-override answer when the
 * prelaunch authentication property is exactly "false". getLatestBundle asks PackageAdmin for all
 * versions of a bundle and picks the newest one past the INSTALLED state.
 */
package com.privavik.pulse2.client.common.exec;

import com.privavik.pulse2.client.auth.addon.service.ILauncherLogin;
import com.privavik.pulse2.client.auth.addon.service.LauncherOverrideTrackerCustomizer;
import com.privavik.pulse2.client.common.PulseClientProperties;
import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;

import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.zip.ZipFile;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;
import org.eclipse.maynstall.client.core.RemoteCoreException;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Version;
import org.osgi.service.packageadmin.PackageAdmin;
import org.osgi.util.tracker.ServiceTracker;

public class CommonExecActivator extends Plugin {

    private static final String BUNDLE_VERSION_HEADER = "Bundle-Version";
    private static BundleContext context;
    private static CommonExecActivator plugin;
    /**
     * Current icon cache; it is also added to zips, so it is closed at stop even after being
     * replaced.
     */
    private static ZipFile iconCacheFile;

    /**
     * ZipFiles closed at stop; it is a HashSet, so adding the same ZipFile twice keeps one entry.
     */
    private static Set<ZipFile> zips = new HashSet<ZipFile>();

    public static final String PLUGIN_ID = "com.privavik.pulse2.client.common.exec"; //$NON-NLS-1$

    private LaunchManager launchManager;

    /**
     * Opened in start and closed in stop; getService on it returns the tracked ILauncherLogin, or
     * null if none is tracked.
     */
    private static ServiceTracker overrideLoginService;

    public static IStatus createErrorStatus(String message, Throwable e) {
        return new Status(IStatus.ERROR, PLUGIN_ID, message, e);
    }

    public static IStatus createErrorStatus(Throwable e) {
        // RemoteCoreException is tested first so that its own status is returned as it is. Any
        // other CoreException gives its status, and anything else becomes an ERROR status built
        // from its localized message, which may be null.
        if (e instanceof RemoteCoreException) {
            return ((RemoteCoreException) e).getStatus();
        }
        if (e instanceof CoreException) {
            return ((CoreException) e).getStatus();
        }
        return createErrorStatus(e.getLocalizedMessage(), e);
    }

    public static IStatus createErrorStatus(String message) {
        return createErrorStatus(message, null);
    }

    public static IStatus createErrorStatus(String message, int code) {
        return new Status(IStatus.ERROR, PLUGIN_ID, code, message, null);
    }

    public static IStatus createMultiStatus(int severity, IStatus[] statuses,
            String message, Throwable e) {
        return new MultiStatus(PLUGIN_ID, severity, statuses, message, e);
    }

    @Override
    public void start(BundleContext context) throws Exception {
        super.start(context);
        // Set at the start of start so that code reading these system properties later already
        // sees them.
        System.setProperty("maynstall.basepath", "/pulse/action/"); //$NON-NLS-1$ //$NON-NLS-2$
        System.setProperty("maynstall.rootelement", "pulse"); //$NON-NLS-1$ //$NON-NLS-2$

        launchManager = new LaunchManager();

        // The static context must be set before the tracker below is built, because getContext
        // reads this field.
        CommonExecActivator.context = context;
        plugin = this;

        LauncherOverrideTrackerCustomizer customizer = new LauncherOverrideTrackerCustomizer(
                getContext());
        overrideLoginService = new ServiceTracker(getContext(),
                ILauncherLogin.class.getName(), customizer);
        overrideLoginService.open();
    }

    @Override
    public void stop(BundleContext context) throws Exception {
        launchManager = null;
        CommonExecActivator.context = null;
        super.stop(context);

        // Each close is tried on its own and IOException is swallowed, so one failing zip does not
        // leave the rest open.
        for (ZipFile zip : zips) {
            try {
                if (zip != null) {
                    zip.close();
                }
            } catch (IOException e) {

            }
        }

        overrideLoginService.close();
    }

    public static boolean isLoginOverrided() {
        // Only the exact lowercase value "false" turns the check off; the default is "true", and a
        // value such as "FALSE" leaves it on.
        if ("false".equals(PulseClientProperties.getProperty("com.privavik.pulse.client.use.prelaunch.authentication", "true"))) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            return false;
        }

        ILauncherLogin loginService = (ILauncherLogin) overrideLoginService
                .getService();
        // No ILauncherLogin service is tracked, so nothing overrides the login.
        if (loginService == null) {
            return false;
        }

        return loginService.isOverrided();
    }

    public static ILauncherLogin getLauncherLogin() {
        // Same switch as isLoginOverrided; null means either that the feature is disabled or that
        // no service is tracked.
        if ("false".equals(PulseClientProperties.getProperty("com.privavik.pulse.client.use.prelaunch.authentication", "true"))) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            return null;
        }

        ILauncherLogin loginService = (ILauncherLogin) overrideLoginService
                .getService();
        if (loginService == null) {
            return null;
        }

        return loginService;
    }

    public static CommonExecActivator getDefault() {
        return plugin;
    }

    public LaunchManager getLaunchManager() {
        return launchManager;
    }

    public boolean isPulseExplorerExposed() {
        // The hidden lock wins: if it is "true" in any case, the exposed flag is not read.
        // Otherwise exposed must be "true" ignoring case; e.g. lock "false" and exposed "TRUE"
        // give true.
        if ("true".equalsIgnoreCase(PulseClientProperties.getProperty("com.privavik.pulse.client.pulse.explorer.hidden.lock", "false"))) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            return false;
        }
        return "true".equalsIgnoreCase(PulseClientProperties.getProperty("com.privavik.pulse.client.pulse.explorer.exposed", "false")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }

    public static void setIconCache(ZipFile newIconCache) {
        iconCacheFile = newIconCache;
        // A null cache only clears the field; a non-null one is queued for closing at stop.
        if (newIconCache != null)
            zips.add(newIconCache);
    }

    public static ZipFile getIconCache() {
        return iconCacheFile;
    }

    public Bundle getLatestBundle(String symbolicName) {
        PackageAdmin packageAdmin = P2Provider
                .service(PackageAdmin.class);
        // Unlike the no-bundle case below, a missing PackageAdmin throws instead of returning
        // null.
        if (packageAdmin == null) {
            throw new RuntimeException("Package admin not available"); //$NON-NLS-1$
        }
        Bundle bundles[] = packageAdmin.getBundles(symbolicName, null);
        if (bundles == null || bundles.length == 0)
            return null; // bundle is not installed

        // sort bundles from highest version to the lowest
        SortedSet<Bundle> sortedBundles = new TreeSet<Bundle>(
                new Comparator<Bundle>() {
                    // Compares in reverse, so iteration yields the highest version first; e.g.
                    // 2.1.0 comes before 2.0.5. Bundles with equal versions compare as 0, so the
                    // TreeSet keeps only the first of them.
                    public int compare(Bundle b1, Bundle b2) {
                        Version v1 = new Version(b1.getHeaders().get(
                                BUNDLE_VERSION_HEADER));
                        Version v2 = new Version(b2.getHeaders().get(
                                BUNDLE_VERSION_HEADER));
                        return v2.compareTo(v1);
                    }
                });
        sortedBundles.addAll(Arrays.asList(bundles));

        // get the highest version which is neither uninstalled nor only installed
        for (Bundle bundle : sortedBundles) {
            // OSGi states are single bits, so this skips bundles that are UNINSTALLED or merely
            // INSTALLED and accepts resolved, starting, active or stopping ones.
            if ((bundle.getState() & (Bundle.UNINSTALLED | Bundle.INSTALLED)) == 0)
                return bundle;
        }
        // Every version found was either uninstalled or not yet resolved.
        return null;
    }

    public static void addZipFileForCleanup(ZipFile zip) {
        zips.add(zip);
    }

    public static BundleContext getContext() {
        return context;
    }

    public String getPulseVersionString() {
        Bundle bundle = getBundle();
        // Null if the bundle or its headers are missing; otherwise the raw Bundle-Version header
        // string.
        return bundle != null && bundle.getHeaders() != null ? bundle
                .getHeaders().get(BUNDLE_VERSION_HEADER) : null;
    }
}
