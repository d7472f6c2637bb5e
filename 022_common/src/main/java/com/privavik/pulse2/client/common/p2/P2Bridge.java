package com.privavik.pulse2.client.common.p2;
import com.privavik.pulse2.client.common.DelegatingPropertyService;
import com.privavik.pulse2.client.common.PulseClientProperties;
import com.privavik.pulse2.client.common.download.MirrorsPerformanceRegistry;
import com.privavik.pulse2.client.common.download.PulseDefaultPhaseSet;
import com.privavik.pulse2.client.common.eclipseaccess.P2Accessor;
import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;
import com.privavik.pulse2.client.common.exec.SessionServices;
import com.privavik.pulse2.client.common.launcher.ILaunchProgressMonitor;
import com.privavik.pulse2.client.common.launcher.ILocalEnvironment;
import com.privavik.pulse2.client.common.launcher.LauncherOperation;
import com.privavik.pulse2.client.common.launcher.model.LauncherProvisioningPlan;
import com.privavik.pulse2.client.common.launcher.model.LauncherUser;
import com.privavik.pulse2.client.common.launcher.model.ProvisioningPlanningException;
import com.privavik.pulse2.client.common.launcher.model.SoftwareUpdate;
import com.privavik.pulse2.client.common.offlineinstaller.OfflineInstallerBundleService;
import com.privavik.pulse2.client.common.provisioning.ClientEnvironmentServices;
import com.privavik.pulse2.client.common.provisioning.IPulseSoftwareUpdate;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintBranding;
import com.privavik.pulse2.client.common.provisioning.customizer.IPulseProvisioningCustomizer;
import com.privavik.pulse2.client.common.provisioning.customizer.IPulseProvisioningCustomizerService;
import com.privavik.pulse2.client.common.provisioning.customizer.IPulseProvisioningCustomizerV2;
import com.privavik.pulse2.client.common.provisioning.customizer.ProvisioningCustomizationEvent;
import com.privavik.pulse2.client.common.provisioning.internal.services.SystemRestartService;
import com.privavik.pulse2.common.util.SortedProperties;
import com.privavik.pulse2.model.BlueprintUsageLog;
import com.privavik.pulse2.model.properties.PropertyScope;
import com.privavik.pulse2.model.properties.SystemOverrideScope;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.internal.p2.engine.InstallableUnitOperand;
import org.eclipse.equinox.internal.p2.engine.Operand;
import org.eclipse.equinox.internal.p2.engine.Phase;
import org.eclipse.equinox.internal.p2.engine.ProvisioningPlan;
import org.eclipse.equinox.p2.engine.IEngine;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.IProfileRegistry;
import org.eclipse.equinox.p2.engine.IProvisioningPlan;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.ITouchpointData;
import org.eclipse.equinox.p2.metadata.ITouchpointInstruction;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.osgi.service.environment.EnvironmentInfo;
import org.eclipse.osgi.util.ManifestElement;

public class P2Bridge {

    private static EnvironmentInfo info;

    private static long lastFullMetaRefresh = -1;
    private static P2Bridge active = null;

    private static String BYPASS_PROPERTY = "com.privavik.pulse.client.blueprint.update.site.bypass.hosts";                            //$NON-NLS-1$
    private static String LIST_SEPARATOR = ",";                              //$NON-NLS-1$

    private ProvisioningCustomizationEvent fireInstalledEvent(LauncherProvisioningPlan launcherPlan) {
        IPulseProvisioningCustomizerService customizerService = P2Provider.service(IPulseProvisioningCustomizerService.class);
        List<IPulseProvisioningCustomizer> customizers = customizerService.getCustomizers();
        if (customizers.isEmpty())
            return null;

        ProvisioningCustomizationEvent event = new ProvisioningCustomizationEvent(launcherPlan.getBlueprint());
        event.setSoftwareUpdates(getSoftwareUpdates(launcherPlan));
        event.setLaunchRequested(launcherPlan.getOperation() == LauncherOperation.INSTALL_LAUNCH);
        boolean restart = false;
        for (IPulseProvisioningCustomizer customizer : customizers) {
            customizer.postProfileInstall(event);
            // Every customizer gets the same event, so once one asks for a restart the flag stays
            // set for the rest. The restart happens once, after all customizers have run.
            restart = restart || event.isRestartRequested();
        }
        if (restart) {
            IStatus restartStatus = SystemRestartService.restartSystem();
            // Compared by identity, so only the shared OK_STATUS instance counts as success; any
            // other status object, even one with OK severity, ends in a RuntimeException after the
            // customizers have already run.
            if (restartStatus != Status.OK_STATUS) {
                throw new RuntimeException(restartStatus.getMessage());
            }
        }
        return event;
    }

    private ProvisioningCustomizationEvent fireUpdatedEvent(LauncherProvisioningPlan launcherPlan) {
        IPulseProvisioningCustomizerService customizerService = P2Provider.service(IPulseProvisioningCustomizerService.class);
        List<IPulseProvisioningCustomizer> customizers = customizerService.getCustomizers();
        if (customizers.isEmpty())
            return null;

        ProvisioningCustomizationEvent event = new ProvisioningCustomizationEvent(launcherPlan.getBlueprint());
        event.setSoftwareUpdates(getSoftwareUpdates(launcherPlan));
        event.setLaunchRequested(launcherPlan.getOperation() == LauncherOperation.UPDATE_LAUNCH);
        boolean restart = false;
        for (IPulseProvisioningCustomizer customizer : customizers) {
            customizer.postProfileUpdate(event);
            restart = restart || event.isRestartRequested();
        }
        if (restart) {
            IStatus restartStatus = SystemRestartService.restartSystem();
            if (restartStatus != Status.OK_STATUS) {
                throw new RuntimeException(restartStatus.getMessage());
            }
        }
        return event;
    }

    private ProvisioningCustomizationEvent fireLaunchEvent(LauncherProvisioningPlan launcherPlan) {
        IPulseProvisioningCustomizerService customizerService = P2Provider.service(IPulseProvisioningCustomizerService.class);
        List<IPulseProvisioningCustomizer> customizers = customizerService.getCustomizers();
        if (customizers.isEmpty())
            return null;

        ProvisioningCustomizationEvent event = new ProvisioningCustomizationEvent(launcherPlan.getBlueprint());
        event.setLaunchRequested(true);
        for (IPulseProvisioningCustomizer customizer : customizers) {
            // Only V2 customizers receive the pre-launch call, and no restart request is acted on
            // here. When there are no customizers the launch gets a null event.
            if (customizer instanceof IPulseProvisioningCustomizerV2) {
                ((IPulseProvisioningCustomizerV2) customizer).preProfileLaunch(event);
            }
        }
        return event;
    }

    /**
     * Only InstallableUnitOperand entries are kept, each turned into a before/after pair. A plan
     * with null operands yields an empty list.
     */
    private List<IPulseSoftwareUpdate> getSoftwareUpdates(LauncherProvisioningPlan plan) {
        List<IPulseSoftwareUpdate> updateIUs = new ArrayList<>();
        Operand[] ops = plan.getOperands();
        if (ops == null)
            return updateIUs;
        for (Operand op : ops) {
            if (op instanceof InstallableUnitOperand) {
                InstallableUnitOperand iuOp = (InstallableUnitOperand) op;
                updateIUs.add(new SoftwareUpdate(iuOp.first(), iuOp.second()));
            }
        }
        return updateIUs;
    }

    public static P2Bridge getActiveInstance() {
        return active;
    }

    private final ILocalEnvironment localEnvironment;
    private boolean offline;
    private boolean forceMetaRefresh;
    private boolean fullValidate = false;

    public P2Bridge(ILocalEnvironment local) {
        // The static instance is replaced by every new bridge, so getActiveInstance returns the
        // most recently constructed one, or null before any exists.
        active = this;
        this.localEnvironment = local;
    }

    public IStatus perform(
            LauncherUser user,
            LauncherProvisioningPlan plan,
            LauncherOperation operation,
            PropertyScope scope,
            boolean force,
            ILaunchProgressMonitor monitor) throws ProvisioningPlanningException {

        String deduplicatePrefixes = DelegatingPropertyService.getInstance().getStringProperty("com.privavik.pulse.client.jvmarg.deduplicate.prefixes", //$NON-NLS-1$
                new SystemOverrideScope(), "-Xmx,-Xms,-Xmm,-XX:MaxPermSize"); //$NON-NLS-1$
        // The value is copied into a system property so that anything reading it during this run
        // sees the configured list. The default list is "-Xmx,-Xms,-Xmm,-XX:MaxPermSize".
        System.setProperty("com.privavik.pulse.client.jvmarg.deduplicate.prefixes", deduplicatePrefixes); //$NON-NLS-1$

        try {
            switch (operation) {
            case INSTALL:
                IStatus installStatus = install(user, plan, monitor, scope, force);
                // matches tests the severity against both bits, so an error or a cancel stops the
                // flow before any customizer event is fired.
                if (installStatus.matches(IStatus.ERROR | IStatus.CANCEL)) {
                    return installStatus;
                }
                fireInstalledEvent(plan);
                return installStatus;
            case INSTALL_LAUNCH:
                installStatus = install(user, plan, monitor, scope, force);
                if (installStatus.matches(IStatus.ERROR | IStatus.CANCEL)) {
                    return installStatus;
                }
                ProvisioningCustomizationEvent event = fireInstalledEvent(plan);
                return launch(plan, monitor, true, event);
            case UPDATE:
                if (!isInstalled(plan.getBlueprint())) {
                    return new Status(IStatus.ERROR, "com.privavik.pulse2.client.common.exec", //$NON-NLS-1$
                            "Blueprint is not currently installed, can not upgrade"); //$NON-NLS-1$
                }
                IStatus updateStatus = update(user, plan, monitor, scope, force);
                if (updateStatus.matches(IStatus.ERROR | IStatus.CANCEL)) {
                    return updateStatus;
                }
                fireUpdatedEvent(plan);
                return updateStatus;
            case UPDATE_LAUNCH:
                if (!isInstalled(plan.getBlueprint())) {
                    return new Status(IStatus.ERROR, "com.privavik.pulse2.client.common.exec", //$NON-NLS-1$
                            "Blueprint is not currently installed, can not upgrade"); //$NON-NLS-1$
                }
                updateStatus = update(user, plan, monitor, scope, force);
                // Updating the profile of the running instance returns straight away, whatever the
                // status: no update event is fired and nothing is launched. The check comes before
                // the error test, so failures of a self-update also return here.
                if (isUpdateOfSelf(plan.getBlueprint())) {
                    return updateStatus;
                }
                if (updateStatus.matches(IStatus.ERROR | IStatus.CANCEL)) {
                    return updateStatus;
                }
                event = fireUpdatedEvent(plan);
                return launch(plan, monitor, true, event);
            case LAUNCH_ONLY:
                event = fireLaunchEvent(plan);
                return launch(plan, monitor, false, event);
            case UPDATE_CHECK_LAUNCH:
                // Stays false when the blueprint is installed and no updates are found, so the
                // launch does not exec into the profile in that case.
                boolean execIntoProfile = false;
                if (!isInstalled(plan.getBlueprint())) {
                    installStatus = install(user, plan, monitor, scope, force);
                    execIntoProfile = true;
                    if (installStatus.matches(IStatus.ERROR | IStatus.CANCEL)) {
                        return installStatus;
                    }
                } else {
                    Set<SoftwareUpdate> entries = getSoftwareUpdates(user, plan.getBlueprint(), monitor);
                    if (!entries.isEmpty()) {
                        updateStatus = update(
                                user,
                                validateUpdates(user, plan.getBlueprint(), entries, monitor),
                                monitor, scope, force);
                        execIntoProfile = true;
                        if (updateStatus.matches(IStatus.ERROR | IStatus.CANCEL)) {
                            return updateStatus;
                        }
                    }
                }
                // The update event is fired even when this case has just done a fresh install.
                event = fireUpdatedEvent(plan);
                return launch(plan, monitor, execIntoProfile, event);
            default:
                return new Status(IStatus.ERROR, "com.privavik.pulse2.client.common.exec", //$NON-NLS-1$
                        "Unknown operation [" + operation + "]"); //$NON-NLS-1$ //$NON-NLS-2$
            }
        } catch (CoreException ce) {
            // Only CoreException becomes a returned status; ProvisioningPlanningException passes
            // to the caller.
            return ce.getStatus();
        } finally {
            // Save mirror performance data
            MirrorsPerformanceRegistry.getInstance().persist();

            // Runs on every path, including early returns and exceptions, so mirror data is saved
            // and the monitor is closed exactly once per call.
            if (monitor != null)
                monitor.done();
        }
    }

    private boolean isUpdateOfSelf(ClientBlueprint blueprint) {
        IProfile profile = lookupProfile(blueprint);
        if (profile != null && profile.getProfileId().equals(System.getProperty("eclipse.p2.profile"))) {
            return true;
        } else {
            return false;
        }
    }

    private IStatus install(LauncherUser user,
            LauncherProvisioningPlan plan, ILaunchProgressMonitor monitor, PropertyScope scope, boolean force) throws CoreException,
            ProvisioningPlanningException {

        if (isInstalled(plan.getBlueprint()))
            return new Status(IStatus.ERROR, "com.privavik.pulse2.client.common.exec", //$NON-NLS-1$
                    "Profile " + getDefaultProfileID(user, plan.getBlueprint()) //$NON-NLS-1$
                            + " is already installed; unable to proceed"); //$NON-NLS-1$


        final boolean isWindows = Platform.OS_WIN32.equals(Platform.getOS());
        final boolean supportsI18n = isWindows && DelegatingPropertyService.getInstance().getBooleanProperty(
                "com.privavik.pulse.common.enable.i18n.eclipse.exe.support", new SystemOverrideScope(), true); //$NON-NLS-1$

        // the path is only checked where i18n support is not enabled
        String directory = plan.getInstallDir().getAbsolutePath();
        // On any OS other than Windows supportsI18n is false, so every path character is checked
        // there. A path holding a non-ASCII character or one of # ! ? " is rejected.
        for (char c : directory.toCharArray()) {
            if (!supportsI18n) {
                if (!isASCII(c)) {
                    throw new CoreException(new Status(
                                    IStatus.ERROR,
                                    "com.privavik.pulse2.client.common.exec",
                                   "Profile "
                                           + getDefaultProfileID(user, plan.getBlueprint())
                                           + "'s install directory must not have i18n characters in it (was: "
                                           + plan.getInstallDir()
                                           + ").  Your operating system's configuration of Eclipse does not allow i18n at this time."));
                }
                if (c == '#' || c == '!' || c == '?' || c == '\"') {
                    throw new CoreException(new Status(
                                    IStatus.ERROR,
                                    "com.privavik.pulse2.client.common.exec",
                                    "Profile "
                                            + getDefaultProfileID(user, plan.getBlueprint())
                                            + "'s install directory must not have !, #,"
                                            + " ? or \" characters in it (was: "
                                            + plan.getInstallDir()
                                            + ").  The software being installed will not function "
                                            + "correctly with these variables in the path."));
                }
            }
        }

        IProvisioningPlan plannedInstall = plan.getDetails();
        ClientBlueprint blueprint = plan.getBlueprint();

        // The cast requires getDetails to return p2's internal ProvisioningPlan; any other
        // implementation fails here with ClassCastException.
        dumpOperations((ProvisioningPlan) plannedInstall);

        IProfile profile = createProfile(user, blueprint, plan.getInstallDir(), plan.getCacheDir(), plan.getBrandingProductId(), scope);
        // The plan is moved onto the newly created profile before the engine runs, so the engine
        // provisions that profile.
        P2Accessor.ProvisioningPlan_reparentToProfile(plannedInstall, profile);

        updatePlanForOneMetaPropertyUpdatesIfNeeded(plannedInstall);

        IEngine engineService = (IEngine) P2Provider.service(IEngine.class);
        PulseDefaultPhaseSet set = new PulseDefaultPhaseSet(
                extractArtifactIDsToNotValidate(scope), fullValidate, new Phase[] {new PulsePostConfigure(
                        5, plan.getBlueprint(), this)});

        IStatus status = engineService.perform(plannedInstall, set, monitor);
        if (status.matches(IStatus.ERROR | IStatus.CANCEL)) {
            // Only an error is tracked as a failed install; a cancel removes the profile without
            // recording a metric.
            if (status.matches(IStatus.ERROR)) {
                trackMetric(blueprint,
                        isInExplorer() ?
                                BlueprintUsageLog.Metric.EXPLORER_INSTALL_FAILED :
                                BlueprintUsageLog.Metric.LEGACY_INSTALL_FAILED);
            }
            // The profile is removed before throwing, so a failed install leaves no registered
            // profile behind.
            attemptUninstall(profile);
            throw new CoreException(status);
        }

        boolean isOffline = OfflineInstallerBundleService.getInstance().isEnabled();

        if (isInExplorer()) {
            blueprint.logToAudit("Pulse Explorer installed blueprint");
        } else {
            blueprint.logToAudit("Legacy installer installed blueprint");
        }

        status = blueprint.markApplied(plan.getBlueprintMetaBeingApplied(), profile, null, force);

        // The completion metric is recorded before the markApplied status is checked below, so it
        // is counted in both outcomes.
        trackMetric(
                blueprint,
                isInExplorer() ?
                        BlueprintUsageLog.Metric.EXPLORER_INSTALL_COMPLETE :
                        isOffline ?
                                BlueprintUsageLog.Metric.LEGACY_OFFLINE_INSTALL_COMPLETE
                                : BlueprintUsageLog.Metric.LEGACY_ONLINE_INSTALL_COMPLETE);
        if (status.matches(IStatus.ERROR | IStatus.CANCEL)) {
            attemptUninstall(profile);
            throw new CoreException(status);
        }
        postProcessProfileAfterChanges(plan.getBlueprint(), profile);
        P2BridgeShortcuts.syncShortcuts(plan, profile, plan.requiresUninstallShortcut(), scope);

        if (plan.getBlueprint().getPrimaryID().startsWith("rb-")) { //$NON-NLS-1$
            DelegatingPropertyService.getInstance().getPropertyNames(plan.getBlueprint().getPropertyScope());
        }

        // assures that when re-repairing a blueprint that its
        // original install directory is current.
        SessionServices.clearBlueprintDefaultDirForRepair(plan.getBlueprint().getPrimaryID());
        // The cache directory is saved as the previous common cache location and persisted right
        // away.
        PulseClientProperties.setProperty(
                "com.privavik.pulse.client.previous.common.cache.location", //$NON-NLS-1$
                plan.getCacheDir().getAbsolutePath());
        // assures that the new cached location is now being tracked for next run
        PulseClientProperties.persist();

        // Written last, after the blueprint has been marked applied and shortcuts synced.
        persistInstalledProfileMetadata(plan, profile);

        return status;
    }

    private void attemptUninstall(IProfile profile) {
        try {
            ((IProfileRegistry)P2Provider.service(IProfileRegistry.class)).removeProfile(profile.getProfileId());
        } catch (Throwable ignore) {
            ignore.printStackTrace();
        }
    }

    public final static String PROFILE_ID_PREFIX = "com.poweredbypulse.profile-"; //$NON-NLS-1$
    public final static String PULSE_USERID_PROPERTY = "pulse.userid"; //$NON-NLS-1$
    public final static String BLUEPRINT_ROOT_IU_PROPERTY = "com.poweredbypulse.blueprint-root-iu";
    public final static String PULSE_BLUEPRINTID_PROPERTY = "pulse.blueprintid"; //$NON-NLS-1$
    public final static String PULSE_REMOTE_SERVICE_HEADER = "Pulse-Remote-Service";
    public final static String PROFILE_PROP_VERSION_INTERNAL = "com.privavik.pulse.installer.version.internal";
    public final static String PROFILE_PROP_VERSION_PUBLIC = "com.privavik.pulse.installer.version.public";

    private void persistInstalledProfileMetadata(LauncherProvisioningPlan plan, IProfile profile) {
        File propertiesFile = getInstalledProfileMetadataFile(profile);
        if (!propertiesFile.getParentFile().exists()) {
            if (!propertiesFile.getParentFile().mkdirs()) {
                Logger.getLogger(getClass().getName()).log(Level.SEVERE,
                        MessageFormat.format("Unable to create directory [{0}]",
                                propertiesFile.getParentFile().getAbsolutePath()));
                // When the directory cannot be created, or an existing file cannot be written,
                // nothing is written and no error reaches the caller.
                return;
            }
        }

        if (propertiesFile.exists()) {
            if (!propertiesFile.canWrite()) {
                Logger.getLogger(getClass().getName()).log(Level.SEVERE,
                        MessageFormat.format("No write permissions for [{0}]", propertiesFile.getAbsolutePath()));
                return;
            }
        }

        Properties properties = new SortedProperties();

        // Existing entries are kept and overwritten key by key. A key that is skipped here because
        // its value is null, such as user.id, keeps whatever value it had in the earlier file.
        if (propertiesFile.exists()) {
            readProperties(properties, propertiesFile);
        }

        ClientBlueprint blueprint = plan.getBlueprint();

        properties.put(
                "user.db",
                Integer.toString(blueprint.getUserID()));

        String userId = ClientEnvironmentServices.getLoggedInUser();
        if (userId != null) {
            properties.put(
                    "user.id",
                    userId);
        }

        properties.put(
                "profile.id",
                profile.getProfileId());

        properties.put(
                "realm.db",
                Integer.toString(blueprint.getRealmID()));

        properties.put(
                "blueprint.db",
                blueprint.getPrimaryID());

        ClientBlueprintBranding branding = blueprint.getBranding();
        if (branding.getCatalogDefinedID() != null) {
            properties.put(
                    "blueprint.id",
                    branding.getCatalogDefinedID());
        }

        if (branding.getCatalogDefinedRealmID() != null) {
            properties.put(
                    "realm.id",
                    branding.getCatalogDefinedRealmID());
        }

        // Stored as epoch milliseconds.
        properties.put("install.date", String.valueOf(System.currentTimeMillis()));

        String executableName = getExecutableName(plan, new NullProgressMonitor());
        File exec = new File(plan.getInstallDir(), executableName);
        properties.put("exec", exec.getAbsolutePath());

        // add remote services data
        StringBuffer buffer = new StringBuffer();
        // Services are joined with "|", for example services a and b give "a|b". The set is a
        // HashSet, so the order is not fixed.
        for (String remoteService : readInstalledServices(plan, profile)) {
            if (buffer.length() > 0) {
                buffer.append("|");
            }
            buffer.append(remoteService);
        }
        if (buffer.length() > 0) {
            properties.put("service", buffer.toString());
        }

        writeProperties(properties, propertiesFile, "Installed profile metadata for " + profile.getProfileId());
    }

    /**
     * The file is named after the profile id, for example profile "p1" gives "p1.properties". The
     * result of mkdirs is not checked.
     */
    public static File getInstalledProfileMetadataFile(IProfile profile) {
        File directory = getInstalledProfileMetadataDirectory();
        if (!directory.exists()) {
            directory.mkdirs();
        }
        directory = new File(directory, profile.getProfileId() + ".properties");
        return directory;
    }

    private Set<String> readInstalledServices(LauncherProvisioningPlan plan, IProfile profile) {
        Set<String> remoteServicesSet = new HashSet<>();
        Set<IInstallableUnit> installed = profile.query(QueryUtil.createIUAnyQuery(), new NullProgressMonitor()).toSet();
        for (IInstallableUnit iu : installed) {
            // Only IUs using the OSGi touchpoint carry a manifest instruction. IUs without a
            // manifest or with an empty body are skipped.
            if ("org.eclipse.equinox.p2.osgi".equals(iu.getTouchpointType().getId())) {
                for (ITouchpointData data : iu.getTouchpointData()) {
                    ITouchpointInstruction manifest = data.getInstructions().get("manifest");
                    if (manifest == null) {
                        continue;
                    }
                    String body = manifest.getBody();
                    if (body == null) {
                        continue;
                    }
                    try {
                        Map<String, String> map = new HashMap<>();
                        // getBytes uses the platform default charset to turn the manifest text
                        // back into bytes for parsing.
                        ManifestElement.parseBundleManifest(new ByteArrayInputStream(body.getBytes()), map);
                        String value = map.get(PULSE_REMOTE_SERVICE_HEADER);
                        if (value != null) {
                            // A header may list several elements, and each value component is
                            // added. The set removes duplicates across bundles.
                            for (ManifestElement element : ManifestElement.parseHeader(PULSE_REMOTE_SERVICE_HEADER, value)) {
                                for (String s : element.getValueComponents()) {
                                    remoteServicesSet.add(s);
                                }
                            }
                        }
                    } catch (Exception e) {
                        // A manifest that cannot be parsed is logged and skipped, so one bad
                        // bundle does not stop the others being read.
                        Logger.getLogger(P2Bridge.class.getName()).log(Level.WARNING,
                                "Could not parse MANIFEST for " + iu.getId(), e);
                    }
                }
            }
        }
        return remoteServicesSet;
    }

    private void writeProperties(Properties properties, File file, String comments) {
        try {
            BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(file));
            try {
                properties.store(os, comments);
            } finally {
                // Closed in finally so the file handle is released even when store fails.
                os.close();
            }
        } catch (IOException e) {
            // A write failure is only logged; the caller carries on as if the metadata were saved.
            Logger.getLogger(getClass().getName()).log(Level.SEVERE, MessageFormat
                    .format("Could not persist properties to [{0}]", file.getAbsolutePath()));
        }
    }

}
