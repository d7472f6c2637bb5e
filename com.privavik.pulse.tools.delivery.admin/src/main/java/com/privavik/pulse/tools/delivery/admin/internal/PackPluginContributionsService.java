/*
 * Keeps one "latest" software pack version per pack ID, and installs, starts, stops and uninstalls
 * the OSGi bundles that this version contributes to the admin console. The constructor seeds state
 * from the packs present now. It then registers an inner listener, so model changes flow into
 * postPackVersionAddition and prePackVersionRemoval. enabledBundles remembers which bundles each
 * enabled version installed, so that disablePluginsFor can later stop and remove exactly those.
 * Registered IContributedBundleListener objects are told after bundles start and before they stop.
 * initializeInstance must run before getInstance.
 */
package com.privavik.pulse.tools.delivery.admin.internal;

import com.privavik.pulse.client.metavc.DataService;
import com.privavik.pulse.client.metavc.DeliveryDataService;
import com.privavik.pulse.client.metavc.model.AdminConsoleRoot;
import com.privavik.pulse.common.delivery.model.IImmutableModelObjectListener;
import com.privavik.pulse.common.delivery.model.IInboundModelObjectsListener;
import com.privavik.pulse.common.delivery.model.ImmutableModelObject;
import com.privavik.pulse.common.delivery.model.ModelObject;
import com.privavik.pulse.common.delivery.model.logging.DeliveryLog;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePack;
import com.privavik.pulse.common.delivery.model.pack.SoftwarePackVersion;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.logging.Level;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.URIUtil;
import org.osgi.framework.Bundle;

public class PackPluginContributionsService {

	/**
	 * Set only by initializeInstance. Another call builds a new instance, which seeds itself and
	 * registers its own model listeners.
	 */
	private static PackPluginContributionsService instance;

	public static void initializeInstance() {
		instance = new PackPluginContributionsService();
	}
	
	/**
	 * Fails fast with IllegalStateException until initializeInstance has run. It never creates the
	 * instance lazily.
	 */
	public static PackPluginContributionsService getInstance() {
		if (instance == null)
			throw new IllegalStateException("initializeInstance must be called first"); 
		return instance;
	}
	
	/**
	 * Sorted by the versions' natural order. It holds only versions whose bundles were installed,
	 * so a version absent here has nothing to disable.
	 */
	private SortedMap<SoftwarePackVersion, List<Bundle>> enabledBundles = new TreeMap<SoftwarePackVersion, List<Bundle>>();
	/**
	 * One entry per pack ID for the version treated as latest, whether or not that version
	 * contributes plug-ins.
	 */
	private SortedMap<String, SoftwarePackVersion> currentLatestVersions = new TreeMap<String, SoftwarePackVersion>();
	private Set<IContributedBundleListener> listeners = new HashSet<IContributedBundleListener>();
	
	/**
	 * State is seeded before the listeners are registered, so later events compare against the
	 * initial latest versions.
	 */
	private PackPluginContributionsService() {
		initialize();
		final PackPluginContributionsEventListener listener = new PackPluginContributionsEventListener();
		AdminConsoleRoot.getRoot().addImmutableModelObjectListener(listener);
		DeliveryDataService.getInstance().addInboundModelObjectsListener(listener);
	}
	
	private void initialize() {
		for(SoftwarePack aPack: AdminConsoleRoot.getRoot().getPacks()) {
			SoftwarePackVersion aVersion = aPack.getLatestVersion();
			currentLatestVersions.put(aVersion.getId(), aVersion);
			// Plug-ins are enabled only when the parameter is exactly "true". Values such as
			// "TRUE" or a missing parameter are ignored.
			boolean contributesPlugins = "true".equals(aVersion.getParameter("console.plugin.contributions"));
			if (contributesPlugins) {
				enablePluginsFor(aVersion);
			}
		}
	}
	
	/**
	 * Routes both event styles, single objects and added/removed sets, to the same two handlers.
	 * Anything that is not a SoftwarePackVersion is ignored.
	 */
	private class PackPluginContributionsEventListener implements IImmutableModelObjectListener<ImmutableModelObject>, IInboundModelObjectsListener {

		@Override
		public void modelReceivedInboundChanges(ImmutableModelObject modelObject) {
			if (modelObject instanceof SoftwarePackVersion) {
				postPackVersionAddition((SoftwarePackVersion)modelObject);
			}
		}

		@Override
		public void receivedInboundModelChanges(Set<ModelObject> added, Set<ModelObject> removed) {
			// Within one batch, additions are handled before removals.
			for(ModelObject modelObject:added) {
				if (modelObject instanceof SoftwarePackVersion) {
					postPackVersionAddition((SoftwarePackVersion)modelObject);
				}
			}
			for(ModelObject modelObject:removed) {
				if (modelObject instanceof SoftwarePackVersion) {
					prePackVersionRemoval((SoftwarePackVersion)modelObject);
				}
			}
		}
		
	}
	
	/**
	 * Example: with 2.0 tracked as latest, an arriving 1.5 gives compareTo > 0 and is ignored. An
	 * arriving 2.1 first stops and uninstalls 2.0's bundles, then becomes latest and is enabled if
	 * it contributes. An equal version also passes the check, so its bundles are disabled and
	 * re-enabled.
	 */
	void postPackVersionAddition(SoftwarePackVersion newPackVersion) {
		//must check current latest version and trigger removal of previous contributions
		final SoftwarePackVersion currentVersionEntry = currentLatestVersions.get(newPackVersion.getId());
		if (currentVersionEntry != null) {
			if (currentVersionEntry.getVersion().compareTo(newPackVersion.getVersion()) > 0) {
				return;
			}
			//disable previous
			disablePluginsFor(currentVersionEntry);
		}
		//replace current latest and enable contributed plugins
		currentLatestVersions.put(newPackVersion.getId(), newPackVersion);
		boolean contributesPlugins = "true".equals(newPackVersion.getParameter("console.plugin.contributions"));
		if (contributesPlugins) {
			enablePluginsFor(newPackVersion);
		}
	}
	
	/**
	 * Acts only when the removed version equals the tracked latest. Removing an older version
	 * returns at the compare. When no entry exists for the ID, the latest is still recomputed from
	 * the pack.
	 */
	void prePackVersionRemoval(SoftwarePackVersion removedPackVersion) {
		final SoftwarePackVersion currentVersionEntry = currentLatestVersions.get(removedPackVersion.getId());
		if (currentVersionEntry != null) {
			if (currentVersionEntry.getVersion().compareTo(removedPackVersion.getVersion()) != 0) {
				return;
			}
			disablePluginsFor(currentVersionEntry);
		}
		// No pack left for the ID means the entry is dropped. Otherwise the highest remaining
		// version becomes latest. For example, removing 2.1 from {1.0, 2.0, 2.1} makes 2.0 latest.
		SoftwarePack updatedPack = AdminConsoleRoot.getRoot().getPackByID(removedPackVersion.getId());
		if (updatedPack == null) {
			currentLatestVersions.remove(removedPackVersion.getId());
		} else {
			// The TreeSet copy sorts by natural order, so last() is the highest version. The
			// removed version is taken out of the copy, so it cannot be reselected even if
			// getVersions still lists it.
			SortedSet<SoftwarePackVersion> packVersions = new TreeSet<SoftwarePackVersion>(updatedPack.getVersions());
			packVersions.remove(removedPackVersion);
			if (packVersions.isEmpty()) {
				currentLatestVersions.remove(removedPackVersion.getId());						
			} else {
				SoftwarePackVersion newLatestPackVersion = packVersions.last();
				currentLatestVersions.put(newLatestPackVersion.getId(), newLatestPackVersion);
				boolean contributesPlugins = "true".equals(newLatestPackVersion.getParameter("console.plugin.contributions"));
				if (contributesPlugins) {
					enablePluginsFor(newLatestPackVersion);
				}							
			}
		}
	}
	
	/**
	 * Installs every plug-in file from the pack's extensions/admin-console/plugins directory,
	 * starts them, records them in enabledBundles and notifies listeners. listFiles returns null
	 * for a missing or unreadable directory; in that case only a warning is logged and nothing is
	 * recorded.
	 */
	private void enablePluginsFor(SoftwarePackVersion packVersion) {
		File pluginsDir = packVersion.getContentProvider().getFileFor("extensions/admin-console/plugins");
		File[] files = pluginsDir != null ? pluginsDir.listFiles() : null;
		if (pluginsDir == null || files == null) {
			DeliveryLog.io().log(Level.WARNING, "No console plug-in contributions found for " + packVersion);
			return;
		}
		
		DeliveryLog.io().log(Level.INFO, "Loading console plug-in contributions from " + packVersion);
		boolean foundDevBundles = false;
		List<Bundle> installedBundles = new ArrayList<Bundle>(files.length);
		for(File potentialPluginFile: files) {
			// as per Eclipse runtime conventions, check if they are valid plugin files, i.e. they should contain the _
			if (!potentialPluginFile.getName().contains("_")) continue;
			try {
				// The reference: location installs the file in place rather than copying it.
				// cleanUpOldContributedBundles later matches locations that start with a
				// reference: prefix.
				Bundle bundle = Activator.getContext().installBundle("reference:" + URIUtil.toUnencodedString(potentialPluginFile.toURI()));
				Bundle contributedBundle = Platform.getBundle(bundle.getSymbolicName());
				// A bundle resolved under the same symbolic name whose version qualifier is
				// literally "qualifier" counts as a development build. The new install is then
				// uninstalled and noted as a dev-bundle skip.
				if (contributedBundle != null && "qualifier".equals(contributedBundle.getVersion().getQualifier())) {
					//this is a development version running into a production version, abort
					DeliveryLog.io().log(Level.INFO, "Skipping activation of bundle " + bundle + " " + packVersion + " as a development version was detected");
					// An uninstall failure is ignored; the bundle is still treated as skipped.
					try {bundle.uninstall();}catch(Exception exc){}
					foundDevBundles = true;
				} else {
					DeliveryLog.io().log(Level.INFO, "Successfully installed bundle " + bundle + " from " + packVersion);
					installedBundles.add(bundle);
				}
			} catch (Throwable t) {
				// Any Throwable only skips this file, so the remaining files are still tried.
				DeliveryLog.io().log(Level.WARNING, "Unable to activate bundle at " + potentialPluginFile + ": " + t);
			}
		}

		// Returns before anything is recorded or announced, so disablePluginsFor later finds no
		// entry for this version.
		if (installedBundles.isEmpty()) {
			if (foundDevBundles) {
				DeliveryLog.io().log(Level.INFO, "No bundles were activated from " + packVersion + " as development versions were detected in the runtime");				
			} else {
				DeliveryLog.io().log(Level.SEVERE, "No bundles were found in " + packVersion + " though plugin contributions were configured in the pack.xml");
			}
			return;
		} else {
			DeliveryLog.io().log(Level.INFO, "Activating " + installedBundles.size() + " console plug-in contributions from " + packVersion);
		}
		
		// Every bundle is installed before any starts. START_TRANSIENT means the started state is
		// not persisted. A failed start is logged, but the bundle stays in the list, so it is
		// still recorded and later stopped and uninstalled.
		for(Bundle bundle:installedBundles) {
			try {
				bundle.start(Bundle.START_TRANSIENT);
				DeliveryLog.io().log(Level.INFO, "Successfully activated bundle " + bundle + " from " + packVersion);
			} catch (Throwable t) {
				DeliveryLog.io().log(Level.WARNING, "Activation of bundle " + bundle + " failed from " + packVersion + "; verify configuration and dependencies of this bundle", t);
			}
		}
		
		// Overwrites any list stored under an equal version key.
		enabledBundles.put(packVersion, installedBundles);
		
		fireBundlesPostStart(installedBundles);
	}
	
	/**
	 * The entry is removed first, so a second call for the same version does nothing. Listeners
	 * hear about it before any stop, and all bundles are stopped before any is uninstalled.
	 */
	private void disablePluginsFor(SoftwarePackVersion packVersion) {
		List<Bundle> installedBundles = enabledBundles.remove(packVersion);
		if (installedBundles == null) return;
		
		fireBundlesPreStop(installedBundles);
		
		for(Bundle bundle:installedBundles) {
			try {
				bundle.stop(Bundle.START_TRANSIENT);
				DeliveryLog.io().log(Level.WARNING, "Stopped contributed bundle " + bundle + " from " + packVersion);
			} catch (Throwable t) {
				DeliveryLog.io().log(Level.WARNING, "Unable to stop bundle " + bundle + " from " + packVersion, t);
			}
		}
		for(Bundle bundle:installedBundles) {
			try {
				bundle.uninstall();
				DeliveryLog.io().log(Level.WARNING, "Stopped contributed bundle " + bundle + " from " + packVersion);
			} catch (Throwable t) {
				DeliveryLog.io().log(Level.WARNING, "Unable to uninstall bundle " + bundle + " from " + packVersion, t);
			}
		}
	}

	/**
	 * The HashSet ignores a repeat registration of the same listener.
	 */
	public void addContributedBundleListener(IContributedBundleListener listener) {
		this.listeners.add(listener);
	}

	/**
	 * A listener that throws is logged, and the remaining listeners are still called.
	 */
	private void fireBundlesPostStart(List<Bundle> installedBundles) {
		for(IContributedBundleListener listener:listeners) {
			try {
				listener.bundlesStarted(installedBundles);
			} catch (Throwable t) {
				DeliveryLog.admin().log(Level.SEVERE, "Unexpected error during bundle post start notification, bundles: " + installedBundles, t);
			}
		}
	}
	
	/**
	 * Runs before any bundle is stopped, with the same per-listener isolation.
	 */
	private void fireBundlesPreStop(List<Bundle> installedBundles) {
		for(IContributedBundleListener listener:listeners) {
			try {
				listener.bundlesStopping(installedBundles);
			} catch (Throwable t) {
				DeliveryLog.admin().log(Level.SEVERE, "Unexpected error during bundle pre stop notification, bundles: " + installedBundles, t);
			}
		}
	}
	
	/**
	 * Independent of the singleton. It matches every installed bundle whose location starts with
	 * the reference: URI of the data service base path. Such installs outlive a restart even
	 * though their transient starts do not. Matches are stopped first, then all are uninstalled,
	 * and the successful uninstalls are counted.
	 */
	public static void cleanUpOldContributedBundles() {
		String prefix = "reference:" + URIUtil.toUnencodedString(DataService.getInstance().getBasePath().toURI());
		Set<Bundle> oldBundles = new HashSet<Bundle>();
		for(Bundle bundle:Activator.getContext().getBundles()) {
			if (bundle.getLocation()!=null && bundle.getLocation().startsWith(prefix)) {
				oldBundles.add(bundle);
			}
		}
		
		for(Bundle bundle:oldBundles) {
			try {
				// Only ACTIVE or STARTING bundles are stopped. Bundles in other states go straight
				// to uninstall.
				if (bundle.getState() == Bundle.ACTIVE || bundle.getState() == Bundle.STARTING) {
					bundle.stop(Bundle.START_TRANSIENT);
				}					
			} catch (Throwable t) {
				DeliveryLog.io().log(Level.WARNING, "Unable to stop bundle " + bundle + " leftover from earlier invocation", t);
			}
		}
		int bundlesUninstalled = 0;
		for(Bundle bundle:oldBundles) {
			try {
				bundle.uninstall();
				bundlesUninstalled++;
			} catch (Throwable t) {
				DeliveryLog.io().log(Level.WARNING, "Unable to uninstall bundle " + bundle + " leftover from earlier invocation", t);
			}
		}		
		if (bundlesUninstalled > 0) {
			DeliveryLog.io().log(Level.WARNING, "Successfully cleaned up " + bundlesUninstalled + " bundles dynamically contributed in an earlier invocation");
		}
	}
	
}
