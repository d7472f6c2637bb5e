/*
 * Installs and starts the OSGi bundles placed in a server/plugins folder under the delivery data
 * directory, and removes them again on shutdown. startup() first uninstalls bundles whose location
 * points into that folder, which are left in the framework from an earlier run. It then installs
 * each candidate jar by reference, drops any jar whose symbolic name resolves to a bundle with the
 * literal "qualifier" version segment, and starts the rest transiently. enabledBundles holds the
 * bundles that started and is the only state that shutdown() reads.
 */
package com.privavik.pulse.server.delivery.internal;

import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.URIUtil;
import org.osgi.framework.Bundle;

public class DeliveryServerPluginContributionsService {
    /**
     * Created eagerly when the class loads. The private constructor makes this the only instance,
     * so startup() and shutdown() share one enabledBundles list.
     */
    private static DeliveryServerPluginContributionsService instance = new DeliveryServerPluginContributionsService();

    /**
     * Holds only the bundles whose start succeeded. A bundle that installed but failed to start is
     * not listed, so shutdown() leaves it installed and the next startup() cleanup removes it.
     */
    private List<Bundle> enabledBundles = new ArrayList<Bundle>();

    private DeliveryServerPluginContributionsService() {

    }

    public static DeliveryServerPluginContributionsService getInstance() {
        return instance;
    }

    public void startup() {
        // clean up left over bundles from the last run
        cleanUpOldContributedBundles();

        File contributedPluginsDir = getContributedPluginsDir();
        if( !contributedPluginsDir.isDirectory() )
            return;

        File[] files = contributedPluginsDir != null ? contributedPluginsDir
                .listFiles() : null;
        if (contributedPluginsDir != null && files != null) {
            DeliveryLog
                    .io()
                    .log(Level.INFO,
                            "Loading server plug-in contributions from "
                                    + contributedPluginsDir);
            boolean developmentDetected = false;

            List<Bundle> installed = new ArrayList<Bundle>(files.length);
            for (File file : files) {
                // A name such as plugin_1.0.0.jar is tried and plugin.jar is not. Skipped entries
                // produce no log line.
                if (file.getName().contains("_")) {
                    // this is likely a bundle jar
                    try {
                        // The "reference:" prefix makes Equinox use the file where it lies instead
                        // of copying it into its storage. cleanUpOldContributedBundles() matches
                        // this same location string to find these bundles again.
                        Bundle bundle = DeliveryServerActivator.getContext()
                                .installBundle(
                                        "reference:"
                                                + URIUtil.toUnencodedString(file
                                                        .toURI()));
                        
                        // ignore dev versions activation in the server
                        Bundle activeBundle = Platform.getBundle(bundle.getSymbolicName());
                        // When the running platform's bundle of that symbolic name carries the
                        // "qualifier" segment, the copy just installed is uninstalled and not
                        // started. developmentDetected then turns the later "nothing installed"
                        // message from SEVERE into INFO.
                        if( activeBundle != null && "qualifier".equals(activeBundle.getVersion().getQualifier()) ) {
                            DeliveryLog
                                    .io()
                                    .log(Level.INFO,
                                            "Skipping activation of bundle "
                                                    + bundle
                                                    + " as a development version was detected");
                            try {
                                bundle.uninstall();
                            }
                            catch( Exception ee ) {
                                // ignore cleanup error
                            }
                            developmentDetected = true;
                            continue;
                        }
                        
                        DeliveryLog.io().log(
                                Level.INFO,
                                "Successfully installed bundle " + bundle
                                        + " from " + file);

                        installed.add(bundle);
                    } catch (Throwable tt) {
                        DeliveryLog.io().log(
                                Level.WARNING,
                                "Unable to activate bundle at " + file + ": "
                                        + tt);
                    }
                }
            }

            if (installed.isEmpty()) {
                if( developmentDetected )
                    DeliveryLog
                        .io()
                        .log(Level.INFO,
                                "No bundles were activated as development versions were detected in the runtime");
                else
                    DeliveryLog
                        .io()
                        .log(Level.SEVERE,
                                "No bundles were found though plugin contributions were put in "
                                        + contributedPluginsDir);
                return;
            }

            DeliveryLog.io().log(
                    Level.INFO,
                    "Activating " + installed.size()
                            + " server plug-in contributions from "
                            + contributedPluginsDir);

            enabledBundles = new ArrayList<Bundle>();

            // Every candidate is installed before any is started. Dependencies between contributed
            // bundles can therefore resolve in whatever order listFiles() returned them.
            for (Bundle bundle : installed) {
                try {
                    // START_TRANSIENT starts the bundle without marking it as persistently
                    // started, so the framework does not auto-start it on its next launch. This
                    // pairs with STOP_TRANSIENT in shutdown().
                    bundle.start(Bundle.START_TRANSIENT);
                    enabledBundles.add(bundle);
                    DeliveryLog.io().log(
                            Level.INFO,
                            "Successfully activated bundle " + bundle
                                    + " from " + contributedPluginsDir);
                } catch (Throwable tt) {
                    DeliveryLog
                            .io()
                            .log(Level.WARNING,
                                    "Activation of bundle "
                                            + bundle
                                            + " failed; verify configuration and dependencies of this bundle",
                                    tt);
                }
            }
        }
    }

    protected File getContributedPluginsDir() {
        return new File(getDataFilesDirectory(), "server/plugins");
    }

    private File getDataFilesDirectory() {
        // The system property must be set. If it is absent, getProperty returns null and the File
        // constructor throws NullPointerException, which leaves startup() from its first cleanup
        // call.
        return new File(System.getProperty("com.privavik.pulse.server.delivery.data.dir"));
    }

    public void shutdown() {
        if( enabledBundles == null || enabledBundles.isEmpty() )
            return;
        
        // Every bundle is stopped before any is uninstalled. A failure on one bundle is logged
        // without ending the loop, so each bundle still gets both calls.
        for( Bundle bundle : enabledBundles ) {
            try {
                bundle.stop(Bundle.STOP_TRANSIENT);
                DeliveryLog.io().log(Level.WARNING, "Stopped contributed bundle " + bundle);
            }
            catch( Throwable tt ) {
                DeliveryLog.io().log(Level.WARNING, "Unable to stop bundle " + bundle, tt);
            }
        }
        
        for( Bundle bundle : enabledBundles ) {
            try {
                bundle.uninstall();
                DeliveryLog.io().log(Level.WARNING, "Uninstalled contributed bundle " + bundle);
            }
            catch( Throwable tt ) {
                DeliveryLog.io().log(Level.WARNING, "Unable to uninstall bundle " + bundle, tt);
            }
        }
    }

    private void cleanUpOldContributedBundles() {
        // With the data dir set to /srv/pulse, File.toURI() of the existing folder ends in a
        // slash. That gives a prefix like reference:file:/srv/pulse/server/plugins/, which matches
        // the locations startup() writes.
        String prefix = "reference:" + URIUtil.toUnencodedString(getContributedPluginsDir().toURI());
        Set<Bundle> leftovers = new HashSet<Bundle>();
        for (Bundle bundle : DeliveryServerActivator.getContext().getBundles()) {
            if( bundle.getLocation() != null && bundle.getLocation().startsWith(prefix) )
                leftovers.add(bundle);
        }
        
        for( Bundle bundle : leftovers ) {
            try {
                // Only ACTIVE or STARTING bundles are stopped. Installed or resolved ones go
                // straight to uninstall below.
                if( bundle.getState() == Bundle.ACTIVE || bundle.getState() == Bundle.STARTING )
                    bundle.stop(Bundle.STOP_TRANSIENT);
            }
            catch( Throwable tt ) {
                DeliveryLog.io().log(Level.WARNING, "Unable to stop bundle " + bundle + " leftover from earlier invocation", tt);
            }
        }
        
        int uninstalled = 0;
        for( Bundle bundle : leftovers ) {
            try {
                bundle.uninstall();
                uninstalled++;
            }
            catch( Throwable tt ) {
                DeliveryLog.io().log(Level.WARNING, "Unable to uninstall bundle " + bundle + " leftover from earlier invocation", tt);
            }
        }
        
        if( uninstalled > 0 ) {
            DeliveryLog.io().log(Level.WARNING, "Successfully cleaned up " + uninstalled + " bundles dynamically contributed in an earlier invocation");
        }
    }
}
