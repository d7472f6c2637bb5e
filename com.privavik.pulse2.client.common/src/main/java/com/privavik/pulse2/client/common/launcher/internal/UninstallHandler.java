/*
 * Removes an installed p2 profile and, once no other installation still depends on the shared
 * client, also removes the shared launcher, its configuration, logs and caches. uninstall deletes
 * one profile's directory, shortcuts, registry entry, legacy jar and blueprint, optionally
 * garbage-collects artifacts, notifies provisioning customizers and can chain into uninstallPulse.
 * uninstallPulse sorts the registered profiles by where their uninstaller points, checks every
 * profile it will delete for locks before deleting anything, then removes directories according to
 * which kinds of profile remain. Directories the running process cannot remove itself are passed
 * to an external cleanup program; prepareCleanupDelegate fills the cleanupEXE or cleanupJAR field,
 * and startFinalCleanup launches that program from a shutdown hook. Each run logs at FINEST level
 * to its own rotating temp file created by getLogger.
 */
package com.privavik.pulse2.client.common.launcher.internal;

import com.privavik.pulse.client.common.fileutil.DiskServices;
import com.privavik.pulse.client.common.fileutil.NativeProcessSpawn;
import com.privavik.pulse.client.common.fileutil.ProcessSpawn;
import com.privavik.pulse.client.common.shortcut.PlatformServices;
import com.privavik.pulse.client.common.shortcut.ShortcutServices;
import com.privavik.pulse.compatibility.LockFailedException;
import com.privavik.pulse.compatibility.OnlyLockResult;
import com.privavik.pulse.compatibility.ProfileLock;
import com.privavik.pulse2.client.common.DelegatingPropertyService;
import com.privavik.pulse2.client.common.OnlyLockResultLocalizer;
import com.privavik.pulse2.client.common.P2LauncherServices;
import com.privavik.pulse2.client.common.PulseClientPaths;
import com.privavik.pulse2.client.common.PulseClientProperties;
import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;
import com.privavik.pulse2.client.common.exec.CommonExecActivator;
import com.privavik.pulse2.client.common.launcher.model.SoftwareUpdate;
import com.privavik.pulse2.client.common.p2.P2Bridge;
import com.privavik.pulse2.client.common.provisioning.ClientBlueprintServices;
import com.privavik.pulse2.client.common.provisioning.IPulseSoftwareUpdate;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.client.common.provisioning.customizer.IPulseProvisioningCustomizer;
import com.privavik.pulse2.client.common.provisioning.customizer.IPulseProvisioningCustomizerService;
import com.privavik.pulse2.client.common.provisioning.customizer.ProvisioningCustomizationEvent;
import com.privavik.pulse2.client.common.provisioning.customizer.ProvisioningParameter;
import com.privavik.pulse2.client.common.provisioning.internal.services.SystemRestartService;
import com.privavik.pulse2.model.properties.PropertyScope;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.equinox.internal.p2.garbagecollector.GarbageCollector;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.IProfileRegistry;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.query.IQueryResult;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.maynstall.common.util.DeploymentDefaults;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleException;

@SuppressWarnings("restriction")
public class UninstallHandler {

	/**
	 * Bundle entries holding the cleanup helper: the jar is used on every OS except Windows, and
	 * the exe is used on Windows.
	 */
	private static final String UNINSTALL_JAR = "resources/pulse-tidy.jar"; //$NON-NLS-1$
	private static final String UNINSTALL_EXE = "resources/pulse-tidy.exe"; //$NON-NLS-1$
	/**
	 * Fixed file name in the temp directory, so a Windows run replaces an earlier copy instead of
	 * adding a new one.
	 */
	private static final String CLEANUP_EXE_FILENAME ="pulse-tidy.exe"; //$NON-NLS-1$

	/**
	 * The logger name is keyed by the profile id, or by the product name when the profile is null,
	 * so repeated runs for the same profile reuse one logger; its old handlers are closed and
	 * removed so each run writes only to its own new file.
	 */
	private static Logger getLogger(IProfile installedProfile) {
		Logger logger = Logger.getLogger("uninstall." //$NON-NLS-1$
				+ (installedProfile == null ? DeploymentDefaults
						.getProductName() : installedProfile.getProfileId()));
		for (Handler oldHandler : logger.getHandlers()) {
			logger.removeHandler(oldHandler);
			oldHandler.close();
		}
		try {
			File logFile;
			if (installedProfile != null) {
				File installDir = new File(
						installedProfile
								.getProperty(IProfile.PROP_INSTALL_FOLDER));
				// createTempFile only reserves a unique name; the file is deleted right after so
				// that FileHandler can create it itself.
				logFile = File.createTempFile(
						installDir.getName() + "-uninstall-", "log"); //$NON-NLS-1$ //$NON-NLS-2$
			} else {
				logFile = File.createTempFile(
						DeploymentDefaults.getProductName() + "-uninstall-", //$NON-NLS-1$
						"log"); //$NON-NLS-1$
			}
			logFile.delete();
			// The pattern has no %g and the count is 3, so FileHandler adds a generation suffix
			// and rotates across up to three files of at most 512 KiB each.
			FileHandler logHandler = new FileHandler(
					logFile.getAbsolutePath(), 512 * 1024, 3);
			logHandler.setFormatter(new SimpleFormatter());
			logger.addHandler(logHandler);
		} catch (IOException e) {
			// If the file cannot be created, the logger keeps no handlers, and because parent
			// handlers are turned off below, its messages go nowhere.
			Logger.getLogger(UninstallHandler.class.getName()).log(
					Level.WARNING,
					"Could not create logger for "
							+ (installedProfile == null ? DeploymentDefaults
									.getProductName() : installedProfile.getProfileId()), e);
		}
		logger.setLevel(Level.FINEST);
		// Keeps the uninstall log out of the application's root handlers, so FINEST detail reaches
		// only the temp file.
		logger.setUseParentHandlers(false);
		return logger;
	}

	/**
	 * installedProfile must not be null because it is dereferenced unconditionally. Returns ERROR
	 * without deleting anything if verifyOnlyLock rejects the profile's directory, and otherwise
	 * OK; a failed restart is thrown as RuntimeException. Example work total: removeArtifacts
	 * true, deleteProfileDirectory true, explorer not exposed gives 4+1+1+5 = 11 units.
	 */
	public IStatus uninstall(IProfile installedProfile,
			boolean removeArtifacts, boolean deleteProfileDirectory,
			PropertyScope scope,
			Map<String, ProvisioningParameter<?>> customParameters,
			IProgressMonitor monitor) {
		SubMonitor mainMonitor = SubMonitor.convert(monitor);
		Logger logger = getLogger(installedProfile);

		boolean pulseExplorerExposed = CommonExecActivator.getDefault()
				.isPulseExplorerExposed();

		mainMonitor
				.beginTask(
						DelegatingPropertyService
								.getInstance()
								.getStringProperty(
										"com.privavik.pulse.launcher.uninstalling.progress.message", //$NON-NLS-1$
										scope,
										"Uninstalling"),
						4 + (removeArtifacts ? 1 : 0)
								+ (deleteProfileDirectory ? 1 : 0)
								+ (pulseExplorerExposed ? 0 : 5));

		// Takes a snapshot of every installed unit before the profile is removed, so the
		// uninstalled event can still list them as software updates.
		IQueryResult<IInstallableUnit> installedUpdates = installedProfile
				.query(QueryUtil.createIUAnyQuery(), mainMonitor.newChild(1));

		List<IPulseSoftwareUpdate> softwareUpdates = new ArrayList<IPulseSoftwareUpdate>();
		for (IInstallableUnit iu : installedUpdates.toSet()) {
			softwareUpdates.add(new SoftwareUpdate(iu, null));
		}

		try {
			if (deleteProfileDirectory) {
				File installDir = new File(
						installedProfile
								.getProperty(IProfile.PROP_INSTALL_FOLDER));
				if (installDir.exists()) {
					ProfileLock lock = null;
					try {
						// A LockFailedException leaves lock null, which skips the running check
						// and does not abort the uninstall.
						lock = ProfileLock.getProfileLock(installDir, 3);
					} catch (LockFailedException e) {
						// quietly handle
					}
					if (lock != null) {
						try {
							OnlyLockResult result = lock.verifyOnlyLock();
							// On a rejected lock the method returns before any deletion, and the
							// localized reason fills the second slot of the error format.
							if (!result.isOK()) {
								String message = OnlyLockResultLocalizer
										.localize(result);
								String errorFormat = DelegatingPropertyService
										.getInstance()
										.getStringProperty(
												"com.privavik.pulse.launcher.profile.running.error", //$NON-NLS-1$
												scope,
												"Could not uninstall {0}.  {1}");
								String errorMessage = MessageFormat.format(
										errorFormat, installedProfile
												.getProperty(IProfile.PROP_NAME), message);
								return new Status(IStatus.ERROR,
										"com.privavik.pulse2.client.common.exec", //$NON-NLS-1$
										errorMessage);
							}
						} finally {
							// Runs on the early error return as well, so the lock is never held
							// after this block.
							lock.release();
						}
					}

					String instFolder = installedProfile
							.getProperty(IProfile.PROP_INSTALL_FOLDER);
					String macDropins = null;
					// Example: "/Apps/Foo.app/Contents/Profile" yields macDropins "/Apps/Foo
					// Drop-ins", a sibling of the bundle that deleting installDir does not reach.
					if ("macosx".equals(Platform.getOS()) && instFolder.endsWith(".app/Contents/Profile")) {//$NON-NLS-1$ //$NON-NLS-2$
						String p = instFolder.substring(0, instFolder.length()
								- ".app/Contents/Profile".length());//$NON-NLS-1$
						macDropins = p + " Drop-ins";//$NON-NLS-1$
					}

					// A failed deletion is only logged and the uninstall goes on; deleteDirectory
					// stops at the first entry it cannot remove.
					if (deleteDirectory(installDir, mainMonitor.newChild(1))) {
						logger.log(Level.INFO, "Deleted " + installDir);
					} else {
						logger.log(Level.SEVERE, "Could not delete "
								+ installDir);
					}
					if (macDropins != null) {
						File macDirectory = new File(macDropins);
						if (deleteDirectory(macDirectory, mainMonitor.newChild(1))) {
							logger.log(Level.INFO, "Deleted " + macDropins);
						} else {
							logger.log(Level.SEVERE, "Could not delete "
									+ macDropins);
						}
					}
				} else {
					logger.log(Level.WARNING,
							"Profile installation directory does not exist: "
									+ installDir);
				}
			}

			String profileId = installedProfile.getProfileId();

			mainMonitor
					.subTask(DelegatingPropertyService
							.getInstance()
							.getStringProperty(
									"com.privavik.pulse.launcher.removing.shortcuts.progress.message", //$NON-NLS-1$
									scope,
									"Removing shortcuts..."));
			// Shortcuts for an installed profile are keyed by its blueprint id, not by its profile
			// id.
			ShortcutServices.getDefault().deleteShortcuts(
					installedProfile.getProperty("pulse.blueprintid")); //$NON-NLS-1$
			logger.log(Level.INFO, "Removed shortcuts for " + profileId);
			mainMonitor.worked(1);

			mainMonitor
					.subTask(DelegatingPropertyService
							.getInstance()
							.getStringProperty(
									"com.privavik.pulse.launcher.removing.metadata.progress.message", //$NON-NLS-1$
									scope,
									"Removing metadata..."));

			IProfileRegistry registry = P2Provider
					.service(IProfileRegistry.class);
			// From here on, installedProfile is read only for its properties; the registry no
			// longer lists it.
			registry.removeProfile(profileId);
			logger.log(Level.INFO, "Removed profile " + profileId);

			// also remove the old user jar, to account for older installations
			File dirLegacy = getLegacyUserDirectory(Integer
					.parseInt(installedProfile.getProperty("pulse.userid"))); //$NON-NLS-1$
			String version = installedProfile.getProperty("pulse.blueprintid"); //$NON-NLS-1$
			File fileLegacy = new File(dirLegacy, version + ".xml.jar"); //$NON-NLS-1$
			if (fileLegacy.exists()) {
				if (fileLegacy.delete()) {
					logger.log(Level.INFO,
							"Legacy: Deleted profile jar " + fileLegacy);
				} else {
					logger.log(Level.SEVERE,
							"Legacy: Could not delete profile jar "
									+ fileLegacy);
				}
			} else {
				// A missing legacy jar is normal for newer installations, so it is only a warning.
				logger.log(Level.WARNING,
						"Legacy: Could not find profile jar " + fileLegacy);
			}

			mainMonitor.worked(1);

			// A null blueprint is tolerated: nothing is deleted, and the event below is still
			// fired with a null blueprint.
			ClientBlueprint blueprint = ClientBlueprintServices.getBlueprint(
					installedProfile, mainMonitor.newChild(1));
			if (blueprint == null) {
				logger.log(Level.WARNING,
						"Could not locate client blueprint for " + profileId);
			} else {
				ClientBlueprintServices.delete(blueprint);
				logger.log(Level.INFO,
						"Removed client blueprint " + blueprint.getPrimaryID());
			}

			// Chains into uninstallPulse only when the directory was deleted, the explorer is not
			// exposed, and canRemovePulse, which runs after this profile left the registry, finds
			// no remaining live client profile.
			boolean removeExplorer = deleteProfileDirectory
					&& !pulseExplorerExposed && canRemovePulse();

			// When the shared client is being removed, the artifact cache is left to
			// uninstallPulse. Both branches use the one reserved work unit, so the total stays
			// correct.
			if (removeArtifacts && !removeExplorer) {
				mainMonitor
						.subTask(DelegatingPropertyService
								.getInstance()
								.getStringProperty(
										"com.privavik.pulse.launcher.deleting.unused.bundles.progress.message", //$NON-NLS-1$
										scope,
										"Deleting unused bundles from the bundle cache..."));
				GarbageCollector collector = new GarbageCollector(
						P2Provider.getAgent());
				collector.runGC(installedProfile);
				logger.log(Level.INFO, "Ran artifact garbage collection.");
				mainMonitor.worked(1);
			} else {
				logger.log(Level.INFO, "Skipping artifact garbage collection.");
				mainMonitor.worked(1);
			}

			ShortcutServices.getDefault().unregisterAddRemove(profileId);

			logger.info("Profile successfully uninstalled.");

			// The returned event is kept only to read a restart request that a customizer may have
			// set.
			ProvisioningCustomizationEvent event = fireUninstalledEvent(blueprint,
					softwareUpdates, customParameters);

			if (removeExplorer) {
				// Uses the five units reserved for this case in beginTask when the explorer is not
				// exposed.
				uninstallPulse(getCacheDir(installedProfile),
						removeArtifacts, scope, customParameters,
						mainMonitor.newChild(5));
			}

			if (event != null && event.isRestartRequested()) {
				IStatus status = SystemRestartService.restartSystem();
				// Compared by identity, so only the OK_STATUS constant itself counts as success;
				// anything else becomes a RuntimeException after the finally block closes the
				// monitor.
				if (status != Status.OK_STATUS) {
					throw new RuntimeException(status.getMessage());
				}
			}
		} finally {
			mainMonitor.done();
		}

		return Status.OK_STATUS;
	}

	/**
	 * Tries in order: this profile's cache property; the first other non-launcher profile whose
	 * cache directory exists; a "Common" directory next to the launcher install; and finally the
	 * configured cache base. The launcher profile must exist once the third step is reached.
	 */
	private File getCacheDir(IProfile profile) {
        File dir = getExistingDirectory( profile.getProperty(IProfile.PROP_CACHE) );
        if ( dir != null )
            return dir;

        IProfileRegistry registry = P2Provider.service(IProfileRegistry.class);
        for ( IProfile p : registry.getProfiles() ) {
            if ( "true".equals ( p.getProperty( "pulse.install.profile" ) ) ) //$NON-NLS-1$ //$NON-NLS-2$
                continue; // ignore
            
            dir = getExistingDirectory( p.getProperty( IProfile.PROP_CACHE ) ); 
            if ( dir != null )
                return dir;
        }
		
        File launcherDir = null;
        //look at the usual location
		IProfile launcherProfile = P2Bridge.getLauncherProfile();
		boolean isMacApp = "macosx".equals(Platform.getOS()) && launcherProfile.getProperty(IProfile.PROP_INSTALL_FOLDER).endsWith(".app/Contents/Profile");//$NON-NLS-1$ //$NON-NLS-2$
		File installDir = new File(
				launcherProfile.getProperty(IProfile.PROP_INSTALL_FOLDER));
		if (isMacApp) {
			// Mac example: "/Apps/X.app/Contents/Profile" climbs two levels to "/Apps/X.app",
			// giving "/Apps/X.app/Common"; on other systems, "/opt/x/launcher" gives
			// "/opt/x/Common".
			launcherDir = new File(installDir.getParentFile().getParentFile(),
					"Common"); //$NON-NLS-1$
		} else {
			launcherDir = new File(installDir.getParent(), "Common"); //$NON-NLS-1$
		}
		if ( launcherDir.isDirectory() ) 
			return launcherDir;
		
		return PulseClientPaths.getInstance().getCacheBaseDirectory();
	}

    /**
     * Returns null for a null location or a path that is not an existing directory, so callers can
     * chain fallbacks.
     */
    private File getExistingDirectory( String location ) {
        if ( location != null ) {
            File dir = new File( location );
            if ( dir.isDirectory() ) {
                return dir;
            }
        }
        return null;
    }

    /**
     * Returns null only when no customizer service is registered. Otherwise it builds one event
     * with the blueprint, updates and parameters, and passes that same event to each customizer's
     * postProfileUninstall in list order, so flags set by one customizer are visible to the next
     * and to the caller.
     */
    private ProvisioningCustomizationEvent fireUninstalledEvent(
			ClientBlueprint clientBlueprint,
			List<IPulseSoftwareUpdate> softwareUpdates, Map<String,ProvisioningParameter<?>> customParameters) { 
		IPulseProvisioningCustomizerService service = P2Provider
				.service(IPulseProvisioningCustomizerService.class);
		if ( service == null ) 
			return null;
		
		List<IPulseProvisioningCustomizer> customizers = service
				.getCustomizers();
		ProvisioningCustomizationEvent event = new ProvisioningCustomizationEvent(
				clientBlueprint);
		event.setSoftwareUpdates(softwareUpdates);
		event.setCustomParameters(customParameters);
		if (customizers.isEmpty()) {
			return event;
		}

		for (IPulseProvisioningCustomizer customizer : customizers) { 
			customizer.postProfileUninstall(event);
		}
		
		return event;
	}

	/**
	 * Reports false as soon as one profile is marked as a client profile, does not have an id
	 * starting with "temp-", and has an install folder that still exists. Example: if the only
	 * remaining profile is "temp-42", the result is true. A null or empty registry also gives
	 * true.
	 */
	private boolean canRemovePulse() {
		IProfileRegistry registry;
		IProfile[] profiles;

		registry = P2Provider.service(IProfileRegistry.class);
		profiles = registry.getProfiles();

		if (profiles == null || profiles.length == 0) {
			return true;
		}

		for (IProfile profile : profiles) {
			if ("true".equals(profile.getProperty("pulse.profile")) //$NON-NLS-1$ //$NON-NLS-2$
					&& !profile.getProfileId().startsWith("temp-") //$NON-NLS-1$
					&& new File(profile.getProperty(IProfile.PROP_INSTALL_FOLDER)).exists()) {
				return false;
			}
		}

		return true;
	}

	/**
	 * cacheDir may be null, which skips deleting the plug-in cache. The work total is 4, plus 75
	 * when removeArtifactCache is true, and those 75 units go to the cache deletion.
	 */
	public IStatus uninstallPulse(File cacheDir, boolean removeArtifactCache,
			PropertyScope scope, Map<String,ProvisioningParameter<?>> customParameters,
			IProgressMonitor monitor) {
		SubMonitor mainMonitor = SubMonitor.convert(monitor);
		Logger logger = getLogger(null);

		try {
			mainMonitor
					.beginTask(
							DelegatingPropertyService
									.getInstance()
									.getStringProperty(
											"com.privavik.pulse.launcher.uninstalling.pulse.progress.message", //$NON-NLS-1$
											scope,
											"Uninstalling Pulse"), 4
									+ (removeArtifactCache ? 75 : 0));

			// pre-checks
			mainMonitor
					.subTask(DelegatingPropertyService
							.getInstance()
							.getStringProperty(
									"com.privavik.pulse.launcher.checking.preconditions.progress.message", //$NON-NLS-1$
									scope,
									"Checking preconditions..."));

			IProfileRegistry registry = P2Provider
					.service(IProfileRegistry.class);
			boolean removeAddRemove = false;

			IProfile[] profiles = registry.getProfiles();
			// The loop body is empty. While any profile still has a zero timestamp, the registry
			// is read again, at most three times: i goes 0, 1, 2, 3 and the test 3 < 3 ends the
			// loop. After that, whatever list was read last is used.
			for (int i = 0; hasPlaceholderProfiles(profiles) && i++ < 3; profiles = registry
					.getProfiles()) {
			}

			IProfile launcherProfile = null;
			// The first profile marked as the install profile is taken as the launcher;
			// launcherProfile stays null if none is marked.
			profiles: for (IProfile profile : profiles) {
				if ("true".equals(profile.getProperty("pulse.install.profile"))) { //$NON-NLS-1$ //$NON-NLS-2$
					launcherProfile = profile;
					break profiles;
				}
			}

			logger.info("Launcher profile: " + launcherProfile);

			Set<IProfile> explorerProfiles = new HashSet<IProfile>();
			Set<IProfile> multiProfiles = new HashSet<IProfile>();
			Set<IProfile> singleProfiles = new HashSet<IProfile>();

			try {
				// sortProfiles throws IOException only when resolving canonical paths; this aborts
				// with ERROR before anything is deleted.
				sortProfiles(profiles, explorerProfiles, multiProfiles,
						singleProfiles, launcherProfile, logger);
			} catch (IOException e) {
				return new Status(IStatus.ERROR, "com.privavik.pulse2.client.common.exec", //$NON-NLS-1$
						"Unable to determine what to remove", e);
			}

			// Example: four profiles, one launcher and three explorer profiles, give 4-1 == 3, so
			// purePulse is true; a single OneInstall profile makes it false.
			boolean purePulse = (profiles.length - 1) == explorerProfiles.size();
			boolean deleteLauncherInstallDir = false;

			logger.info("Explorer installed profiles " + explorerProfiles);
			logger.info("OneInstall profiles " + multiProfiles);
			logger.info("Legacy profiles " + singleProfiles);

			Set<IProfile> deletedProfiles = new HashSet<IProfile>();
			// Explorer profiles are always deleted. The launcher is deleted only when no legacy
			// profile still uses its executable; otherwise, unless explorers coexist, only its
			// add/remove entry is dropped later.
			deletedProfiles.addAll(explorerProfiles);

			if (launcherProfile != null) {
				if (singleProfiles.isEmpty()) {
					deletedProfiles.add(launcherProfile);
				} else if (!PulseClientPaths.getInstance()
						.isCoexistentPulseExplorer()) {
					removeAddRemove = true;
				}
			}

			// must check all first to abort without traces
			deleting: for (IProfile profile : deletedProfiles) {
				File installDir = new File(
						profile.getProperty(IProfile.PROP_INSTALL_FOLDER));
				if (installDir.exists()) {
					ProfileLock lock = null;
					try {
						lock = ProfileLock.getProfileLock(installDir, 3);
					} catch (LockFailedException e) {
						// quietly handle
					}
					if (lock != null) {
						try {
							OnlyLockResult result = lock.verifyOnlyLock();
							// An OK result moves on to the next profile. The first rejected
							// profile returns ERROR while nothing is deleted yet, and the finally
							// block releases the lock on both paths.
							if (result.isOK()) {
								continue deleting;
							}
							String message = OnlyLockResultLocalizer
									.localize(result);
							String errorFormat = DelegatingPropertyService
									.getInstance()
									.getStringProperty(
											"com.privavik.pulse.launcher.profile.running.error", //$NON-NLS-1$
											scope,
											"Could not uninstall {0}.  {1}");
							String errorMessage = MessageFormat.format(
									errorFormat, profile
											.getProperty(IProfile.PROP_NAME), message);
							return new Status(IStatus.ERROR,
									"com.privavik.pulse2.client.common.exec", //$NON-NLS-1$
									errorMessage);
						} finally {
							lock.release();
						}
					}
				}
			}
			mainMonitor.worked(1);

			// Sized by the whole profile list, although only deleted profiles use units; done()
			// below fills in whatever units remain.
			SubMonitor deletingMonitor = mainMonitor.newChild(1);
			deletingMonitor.beginTask(DelegatingPropertyService.getInstance()
					.getStringProperty("com.privavik.pulse.launcher.deleting.profiles.progress.message", //$NON-NLS-1$
							scope, "Deleting profiles..."),
					profiles.length);

			deleting: for (IProfile profile : deletedProfiles) {
				File installDir = new File(
						profile.getProperty(IProfile.PROP_INSTALL_FOLDER));

				// The launcher's shortcuts are keyed by its profile id, and the others by
				// blueprint id. deleteLauncherInstallDir tells startFinalCleanup to remove the
				// launcher folder after the process exits.
				if (profile == launcherProfile) {
					ShortcutServices.getDefault().deleteShortcuts(
							profile.getProfileId());
					deleteLauncherInstallDir = true;
				} else {
					ShortcutServices.getDefault().deleteShortcuts(
							profile.getProperty("pulse.blueprintid")); //$NON-NLS-1$
				}
				logger.info("Deleted shortcuts for " + profile.getProfileId());

				// Shortcuts have already been removed at this point, so a profile with a missing
				// folder loses only its shortcuts.
				if (!installDir.exists()) {
					logger.warning("Install directory for "
							+ profile.getProfileId()
							+ " does not exist.  Skipping deletion of "
							+ installDir.getAbsolutePath());
					continue deleting;
				}

				boolean profileDataEligibleForDeletion = true;

				// don't remove launcher folder when coexisting legacy installs
				// otherwise this cause problems with other installations
				// inside this folder
				if (profile == launcherProfile && !singleProfiles.isEmpty()) {
					profileDataEligibleForDeletion = false;
				}

				if (profileDataEligibleForDeletion) {
					if (deleteDirectory(installDir, deletingMonitor
							.newChild(1, SubMonitor.SUPPRESS_ALL_LABELS))) {
						logger.info("Deleted profile directory for "
								+ profile.getProfileId());
					} else {
						logger.severe("Could not delete profile directory for "
								+ profile.getProfileId() + ": " + installDir);
					}
				} else {
					logger.info("Skipped deletion of launcher install directory because legacy installer profiles still exist: "
							+ installDir);
				}
			}

			// Legacy profiles keep the launcher's folder, but its shortcuts and add/remove
			// registration are removed so it no longer appears as a separate installation.
			if (removeAddRemove && launcherProfile != null) {
				ShortcutServices.getDefault().deleteShortcuts(
						launcherProfile.getProfileId());
				ShortcutServices.getDefault().unregisterAddRemove(
						launcherProfile.getProfileId());
			}

			deletingMonitor.done();
			logger.info("Removed shortcuts");

			// The shared configuration is deleted only when neither legacy nor OneInstall profiles
			// remain, because both kinds still rely on it.
			if (singleProfiles.isEmpty() && multiProfiles.isEmpty()) {

				mainMonitor
						.subTask(DelegatingPropertyService
								.getInstance()
								.getStringProperty(
										"com.privavik.pulse.launcher.removing.metadata.progress.message", //$NON-NLS-1$
										scope,
										"Removing metadata..."));

				// remove configuration directory
				File configDir = PulseClientPaths.getInstance()
						.getConfigurationDirectory();
				if (deleteDirectory(configDir, mainMonitor.newChild(1,
						SubMonitor.SUPPRESS_ALL_LABELS))) {
					logger.info("Deleted configuration directory: " + configDir);
				} else {
					logger.severe("Could not delete configuration directory: "
							+ configDir);
				}
			}

			if (singleProfiles.isEmpty()) {
				// In legacy mode the common base directory and the launcher properties file in the
				// user's home directory are deleted. Otherwise, the locator file is deleted only
				// when no OneInstall profiles remain and it points to this install.
				if (PulseClientPaths.getInstance().isLegacyMode()) {
					logger.info("Legacy mode cleanup:");
					if (deleteDirectory(PulseClientPaths.getInstance()
							.getCommonBaseDirectory(), mainMonitor.newChild(1,
							SubMonitor.SUPPRESS_ALL_LABELS))) {
						logger.info("Deleted common base directory: "
								+ PulseClientPaths.getInstance()
										.getCommonBaseDirectory());
					} else {
						logger.severe("Could not delete common base directory: "
								+ PulseClientPaths.getInstance()
										.getCommonBaseDirectory());
					}

					File propertiesFile = new File(
							System.getProperty("user.home"), //$NON-NLS-1$
							".pulse.launcher.properties"); //$NON-NLS-1$
					if (propertiesFile.delete()) {
						logger.info("Deleted launcher properties file: "
								+ propertiesFile);
					} else {
						logger.severe("Could not delete launcher properties file: "
								+ propertiesFile);
					}
				} else if (multiProfiles.isEmpty()) {
					logger.info("Locator file cleanup:");
					if (PulseClientPaths.getInstance()
							.isDefaultLocatorFilePointingToThisInstall()) {
						File locatorFile = PulseClientPaths.getInstance()
								.getDefaultLocatorFile();
						if (locatorFile != null && locatorFile.exists()) {
							if (locatorFile.delete()) {
								logger.info("Deleted locator file: "
										+ locatorFile);
							} else {
								logger.severe("Could not delete locator file: "
										+ locatorFile);
							}
						}
					} else {
						logger.info("Locator file does not point to this installation, skipping...");
					}
				}
			}

			// Logs and caches go only when nothing else remains. Otherwise the explorer-exposed
			// client property is set to false and persisted, so the remaining installations keep
			// running without the explorer.
			if (multiProfiles.isEmpty() && singleProfiles.isEmpty()) {
				File logsDir = PulseClientPaths.getInstance()
						.getLogsDirectory();
				if (deleteDirectory(logsDir, mainMonitor.newChild(1,
						SubMonitor.SUPPRESS_ALL_LABELS))) {
					logger.info("Deleted logs directory: " + logsDir);
				} else {
					logger.severe("Could not delete logs directory: " + logsDir);
				}

				if (removeArtifactCache && cacheDir != null) {
					mainMonitor
							.subTask(DelegatingPropertyService
									.getInstance()
									.getStringProperty(
											"com.privavik.pulse.launcher.deleting.plugin.cache.progress.message", //$NON-NLS-1$
											scope,
											"Deleting plug-in cache..."));

					if (deleteDirectory(cacheDir,
							mainMonitor.newChild(75))) {
						logger.info("Deleted plug-in cache: " + cacheDir);
					} else {
						logger.severe("Could not delete plug-in cache: "
								+ cacheDir);
					}
				} else {
					logger.info("Skipping plug-in cache.");
				}

				// When the cache base is the same directory as cacheDir, it was either just
				// deleted or deliberately kept above, so it is not handled a second time.
				if (!PulseClientPaths.getInstance().getCacheBaseDirectory()
						.equals(cacheDir)) {
					if (deleteDirectory(PulseClientPaths.getInstance()
							.getCacheBaseDirectory(), mainMonitor.newChild(1,
							SubMonitor.SUPPRESS_ALL_LABELS))) {
						logger.info("Deleted cache base directory: "
								+ PulseClientPaths.getInstance()
										.getCacheBaseDirectory());
					} else {
						logger.severe("Could not delete cache base directory: "
								+ PulseClientPaths.getInstance()
										.getCacheBaseDirectory());
					}
				} else {
					logger.info("Cache directory same as commons directory; taking no action.");
				}
			} else {
				PulseClientProperties.setProperty(
						"com.privavik.pulse.client.pulse.explorer.exposed", //$NON-NLS-1$
						"false"); //$NON-NLS-1$
				PulseClientProperties.persist();
			}

			// Failures here, such as a missing Java executable or a missing bundle entry, are only
			// logged; the method still returns OK.
			try {
				if (purePulse && launcherProfile != null) {
					ShortcutServices.getDefault().deleteShortcuts(
							launcherProfile.getProfileId());
				}
				startFinalCleanup(
						removeArtifactCache ? cacheDir
								: null,
						launcherProfile, purePulse, deleteLauncherInstallDir,
						logger);
				logger.info("Pulse uninstalled.");
			} catch (Exception e) {
				logger.log(
						Level.SEVERE,
						"Final cleanup not started, Pulse not completely uninstalled.",
						e);
			}
		} finally {
			mainMonitor.done();
		}
		return Status.OK_STATUS;
	}

	/**
	 * Profiles that are the launcher, or whose install folder is missing, go into no set. An
	 * uninstaller target of null means an explorer profile; one that matches the launcher
	 * executable by canonical path means a legacy profile; any other target means a OneInstall
	 * profile. With no launcher, every non-null target counts as OneInstall.
	 */
	private void sortProfiles(IProfile[] profiles,
			Set<IProfile> explorerProfiles, Set<IProfile> multiProfiles,
			Set<IProfile> singleProfiles, IProfile launcherProfile, Logger logger)
			throws IOException {

		File launcherExecutable = null;
		if (launcherProfile != null) {
			String launcherFilename = P2LauncherServices.getDefault()
					.getExecutableFilename(launcherProfile,
							new NullProgressMonitor());
			launcherExecutable = new File(new File(
					launcherProfile.getProperty(IProfile.PROP_INSTALL_FOLDER)),
					launcherFilename);
			// Canonical paths make the equality check below ignore differences in links and
			// relative path segments.
			launcherExecutable = launcherExecutable.getCanonicalFile();
		}

		checking: for (IProfile profile : profiles) {
			if (profile == launcherProfile) {
				continue checking;
			}

			File installDir = new File(
					profile.getProperty(IProfile.PROP_INSTALL_FOLDER));
			if (!installDir.exists()) {
				logger.log(Level.WARNING,
						"Profile installation directory does not exist: "
								+ installDir);
				continue checking;
			}

			String blueprintId = profile.getProperty("pulse.blueprintid"); //$NON-NLS-1$
			ClientBlueprint blueprint = ClientBlueprintServices.getBlueprint(
					profile, new NullProgressMonitor());
			if (blueprint != null) {
				// The blueprint's primary id takes precedence over the profile property, because
				// the uninstaller is looked up by that id.
				blueprintId = blueprint.getPrimaryID();
			}
			File uninstaller = ShortcutServices.getDefault()
					.getUninstallerTarget(blueprintId);
			if (uninstaller == null) {
				explorerProfiles.add(profile);
			} else if (uninstaller.getCanonicalFile().equals(
					launcherExecutable)) {
				singleProfiles.add(profile);
			} else {
				multiProfiles.add(profile);
			}
		}
	}

	/**
	 * A zero timestamp marks a profile whose data the registry has not yet filled in; an empty
	 * array gives false.
	 */
	private boolean hasPlaceholderProfiles(IProfile[] profiles) {
		for (IProfile profile : profiles) {
			if (profile.getTimestamp() == 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Does nothing without a launcher profile. It gathers absolute directories into a set, so
	 * duplicates collapse, builds the helper command and registers it as a shutdown hook; nothing
	 * is deleted before the JVM exits.
	 */
	private void startFinalCleanup(File artifactCacheDir,
			IProfile launcherProfile, boolean purgeEverything,
			boolean shouldInstallDirectoryBeRemovedWhenPulseExits, Logger logger)
			throws IOException, BundleException {
		if (launcherProfile == null) {
			return;
		}

		Set<File> removeDir = new HashSet<File>();

		Bundle spawnBundle = CommonExecActivator.getDefault().getBundle();
		// Must run before the command is built, because it sets the cleanupEXE or cleanupJAR field
		// that the command uses.
		prepareCleanupDelegate(spawnBundle);

		if (shouldInstallDirectoryBeRemovedWhenPulseExits) {
			File installDir = new File(
					launcherProfile.getProperty(IProfile.PROP_INSTALL_FOLDER));
			if ("macosx".equals(Platform.getOS())
					&& launcherProfile.getProperty(IProfile.PROP_INSTALL_FOLDER)
							.endsWith(".app/Contents/Profile")) {//$NON-NLS-1$ //$NON-NLS-2$
				// On a Mac bundle the ".app" directory two levels up is queued, so the whole
				// bundle is removed and not only its Profile folder.
				installDir = installDir.getParentFile().getParentFile();
			}
			removeDir.add(installDir.getAbsoluteFile());

		}

		if (purgeEverything) {

			// ensure installed profile is also removed
			File installDir = new File(
					launcherProfile.getProperty(IProfile.PROP_INSTALL_FOLDER));
			if (!removeDir.contains(installDir.getAbsoluteFile())) {
				if ("macosx".equals(Platform.getOS())
						&& launcherProfile.getProperty(
								IProfile.PROP_INSTALL_FOLDER).endsWith(
								".app/Contents/Profile")) {//$NON-NLS-1$ //$NON-NLS-2$
					installDir = installDir.getParentFile().getParentFile();
				}
				removeDir.add(installDir.getAbsoluteFile());
			}

			// The base directory is added only when the artifact cache is also being removed and
			// canDeleteBaseDir finds nothing in it except known client directories.
			boolean removeAll = canDeleteBaseDir();
			removeDir.add(PulseClientPaths.getInstance()
					.getProfilesBaseDirectory().getAbsoluteFile());

			if (artifactCacheDir != null && purgeEverything) {
				removeDir.add(artifactCacheDir.getAbsoluteFile());
				if (removeAll && purgeEverything) {
					removeDir.add(PulseClientPaths.getInstance()
							.getBaseDirectory().getAbsoluteFile());
				}
			}
		}

		List<String> spawnCommandParts = new ArrayList<String>();
		File spawnDir = null;

		// Windows command: helper exe followed by the directories. Other systems: java -jar with
		// the helper jar, then the jar path again as the first argument, then the directories, run
		// from the jar's folder.
		if (cleanupEXE != null) {
			spawnCommandParts = new ArrayList<String>(removeDir.size() + 1);
			spawnCommandParts.add(cleanupEXE.getAbsolutePath());
			for (File file : removeDir) {
				spawnCommandParts.add(file.getPath());
			}
			spawnDir = cleanupEXE.getParentFile();
		} else {
			spawnCommandParts = new ArrayList<String>(removeDir.size() + 3);
			spawnCommandParts.add(getJavaExe());
			spawnCommandParts.add("-jar"); //$NON-NLS-1$
			spawnCommandParts.add(cleanupJAR.getAbsolutePath());
			spawnCommandParts.add(cleanupJAR.getAbsolutePath());
			for (File file : removeDir) {
				spawnCommandParts.add(file.getPath());
			}
			spawnDir = cleanupJAR.getParentFile();
		}

		// Native libraries are loaded now, because the shutdown hook needs them when loading at
		// exit may no longer be possible.
		PlatformServices.getInstance().loadLibraries();

		logger.log(Level.INFO, "Starting final cleanup with args "
				+ spawnCommandParts);
		CleanupOnShutdown cleaner = new CleanupOnShutdown(spawnCommandParts,
				spawnDir);
		// The hook runs only when the JVM shuts down, so the directories are removed by the helper
		// process after this process stops using them.
		Runtime.getRuntime().addShutdownHook(cleaner);
	}

	/**
	 * Holds a fixed working directory and argument list; it runs the cleanup command once and then
	 * stops the JVM.
	 */
	private static final class CleanupOnShutdown extends Thread {
		private File currentDir;
		private List<String> args;

		public CleanupOnShutdown(List<String> spawnCommandParts, File spawnDir) {
			this.currentDir = spawnDir;
			this.args = spawnCommandParts;
		}

		@Override
		public void run() {
			try {
				// Any failure to start the helper is ignored, and the JVM is halted either way.
				PlatformServices.getInstance().exec(currentDir, args);
			} catch (Exception e) {
			}
			// halt(0) ends the JVM at once with status 0, without waiting for further shutdown
			// work.
			Runtime.getRuntime().halt(0);
		}
	}

	private void prepareCleanupDelegate(Bundle spawnBundle) throws IOException,
			BundleException {
		// On Windows, an old copy that cannot be deleted is reused as it is. On other systems, a
		// new temp jar is written on each call. Both copies are marked for deletion on exit.
		if ("win32".equals(Platform.getOS())) { //$NON-NLS-1$
			File ref = new File(System.getProperty("java.io.tmpdir")); //$NON-NLS-1$
			File cleanup = new File(ref, CLEANUP_EXE_FILENAME);
			if (!cleanup.exists() || cleanup.delete()) {
				URL cleanupJARURL = spawnBundle.getEntry(UNINSTALL_EXE);
				copy(cleanupJARURL, cleanup);
				cleanup.deleteOnExit();
			}
			cleanupEXE = cleanup;
		} else {
			URL cleanupJARURL = spawnBundle.getEntry(UNINSTALL_JAR);
			File cleanup = File.createTempFile("pulse-tidy", ".jar"); //$NON-NLS-1$ //$NON-NLS-2$
			cleanup.deleteOnExit();
			copy(cleanupJARURL, cleanup);
			cleanupJAR = cleanup;
		}
		// load and initialize the platform services ahead of shutdown
		Platform.getBundle("com.privavik.pulse.client.common.shortcut").start(Bundle.START_TRANSIENT); //$NON-NLS-1$
		@SuppressWarnings("unused")
		Object service = new ProcessSpawn();
		@SuppressWarnings("unused")
		Object service2 = new NativeProcessSpawn(null);
		PlatformServices.getInstance();
		ShortcutServices.getDefault();
		DiskServices.initialize();
	}

	/**
	 * Uses the running JVM's java.home: bin/javaw.exe on Windows, and bin/java elsewhere. A
	 * missing file throws FileNotFoundException, which stops the final cleanup.
	 */
	private String getJavaExe() throws FileNotFoundException {
		String javaHome = System.getProperty("java.home"); //$NON-NLS-1$
		String execPart = "bin/java"; //$NON-NLS-1$
		if ("win32".equals(Platform.getOS())) { //$NON-NLS-1$
			execPart = "bin/javaw.exe"; //$NON-NLS-1$
		}
		
		File javaExe = new File(javaHome, execPart);
		if (javaExe.exists()) {
			return javaExe.getAbsolutePath();
		} 
		
		throw new FileNotFoundException("Unable to find Java at expected location: " + javaExe); //$NON-NLS-1$
	}

	/**
	 * For example, userId 7 maps to "<configuration>/com.privavik.pulse2.common.exec/7".
	 */
	private File getLegacyUserDirectory(int userId) {
		File common = new File(PulseClientPaths.getInstance().getConfigurationDirectory(),
				"com.privavik.pulse2.common.exec"); //$NON-NLS-1$
		return new File(common, Integer.toString(userId));
	}

	/**
	 * Streams in 8192-byte chunks until read reports no more data. The nested finally blocks close
	 * the output first and then the input, even if writing fails.
	 */
	private void copy(URL src, File dest) throws IOException {
		InputStream inputStream = new BufferedInputStream(src.openStream());
		try {
			OutputStream outputStream = new BufferedOutputStream(
					new FileOutputStream(dest));
			try {
				byte[] buffer = new byte[8192];
				int readBytes = 0;

				while ((readBytes = inputStream.read(buffer)) > 0) {
					outputStream.write(buffer, 0, readBytes);
				}
			} finally {
				outputStream.close();
			}
		} finally {
			inputStream.close();
		}
	}

	/**
	 * Deletes depth-first and stops at the first entry it cannot remove, leaving the rest in place
	 * and returning false. When listFiles returns null, only dir.delete() is tried. Example work
	 * total: two files and one subdirectory give 3+1 = 4 units at this level.
	 */
	private boolean deleteDirectory(File dir, SubMonitor monitor) {
		File[] filesInDir = dir.listFiles();
		boolean success = true;
		monitor.beginTask("", //$NON-NLS-1$
				filesInDir == null ? 1 : filesInDir.length + 1);
		try {
			if (filesInDir != null) {
				for (int i = 0; i < filesInDir.length; i++) {
					File filesInDirFile = filesInDir[i];
					if (filesInDirFile.isDirectory()) {
						success &= deleteDirectory(filesInDirFile,
								monitor.newChild(1, SubMonitor.SUPPRESS_ALL_LABELS));
					} else {
						success &= filesInDirFile.delete();
						monitor.worked(1);
					}
					// Returning at once avoids deleting more entries when the parent directory
					// cannot be removed anyway.
					if (!success) {
						return false;
					}
				}
			}

			if (!success) {
				return false;
			} else {
				return dir.delete();
			}
		} finally {
			monitor.done();
		}
	}

	/**
	 * Returns true only if the base directory exists and each of its entries is a directory that
	 * matches one of the known client locations by absolute path. An empty base directory gives
	 * true, and a single stray file gives false.
	 */
	private boolean canDeleteBaseDir() {
		File baseDir = PulseClientPaths.getInstance().getBaseDirectory();
        if (!baseDir.isDirectory()) {
            return false;
        }

        Set<String> allowedLocations = new HashSet<String>();
        allowedLocations.add( PulseClientPaths.getInstance().getProfilesBaseDirectory().getAbsolutePath() );
        allowedLocations.add( PulseClientPaths.getInstance().getCommonBaseDirectory().getAbsolutePath() );
        allowedLocations.add( PulseClientPaths.getInstance().getActualLauncherBaseDirectory().getAbsolutePath() );
        allowedLocations.add( PulseClientPaths.getInstance().getCacheBaseDirectory().getAbsolutePath() );
        allowedLocations.add( PulseClientPaths.getInstance().getCacheBaseDirectory().getAbsolutePath() );
        
        for (File projectDir : baseDir.listFiles() ) {
            if (!projectDir.isDirectory()) {
                return false;
            }
            if (!allowedLocations.contains( projectDir.getAbsolutePath() ) ) {
                return false;
            }
        }
        return true;
    }
	
	/**
	 * Set by prepareCleanupDelegate on Windows. When it is not null, startFinalCleanup launches
	 * the native helper instead of the jar.
	 */
	private File cleanupEXE;
	/**
	 * Temp copy of the helper jar, set on all other systems and run through getJavaExe with -jar.
	 */
	private File cleanupJAR;
}
