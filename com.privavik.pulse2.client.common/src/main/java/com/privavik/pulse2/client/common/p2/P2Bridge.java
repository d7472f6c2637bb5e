/*
 * Connects the launcher's provisioning plans to the p2 engine and drives each blueprint operation:
 * perform dispatches install, update, launch and uninstall requests and notifies provisioning
 * customizers between steps. Install and update reparent a ready p2 plan onto the target profile,
 * run the engine, mark the blueprint applied, then rewrite config.ini and the launcher ini, sync
 * shortcuts and persist per-profile metadata. Planning helpers build a synthetic root IU plus
 * touchpoint IUs from the blueprint's merged requirements, gather repository URIs, check
 * dependencies and compute update deltas from update plans or clean plans on a temporary profile.
 * Static fields hold the last constructed bridge, a cached EnvironmentInfo and the time of the
 * last full metadata reset. Usage metrics go out on background daemon threads so provisioning
 * never waits on them.
 */
package com.privavik.pulse2.client.common.p2;

import com.privavik.pulse.client.common.shortcut.JREDescription;
import com.privavik.pulse.client.common.shortcut.PlatformServices;
import com.privavik.pulse.client.common.shortcut.ShortcutServices;
import com.privavik.pulse.compatibility.LockFailedException;
import com.privavik.pulse.compatibility.OnlyLockResult;
import com.privavik.pulse.compatibility.ProfileLock;
import org.eclipse.core.runtime.URIUtil;
import com.privavik.pulse2.client.common.DelegatingPropertyService;
import com.privavik.pulse2.client.common.IPHostnameLookup;
import com.privavik.pulse2.client.common.OnlyLockResultLocalizer;
import com.privavik.pulse2.client.common.P2LauncherServices;
import com.privavik.pulse2.client.common.PulseClientPaths;
import com.privavik.pulse2.client.common.PulseClientProperties;
import com.privavik.pulse2.client.common.download.HostnameReplacementServices;
import com.privavik.pulse2.client.common.download.MirrorsPerformanceRegistry;
import com.privavik.pulse2.client.common.download.PulseDefaultPhaseSet;
import com.privavik.pulse2.client.common.eclipseaccess.AnyRequirementQuery;
import com.privavik.pulse2.client.common.eclipseaccess.InterceptingEngine;
import com.privavik.pulse2.client.common.eclipseaccess.LatestIUCollector;
import com.privavik.pulse2.client.common.eclipseaccess.P2Accessor;
import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;
import com.privavik.pulse2.client.common.exec.CommonExecActivator;
import com.privavik.pulse2.client.common.exec.SessionServices;
import com.privavik.pulse2.client.common.internal.PulseUtil;
import com.privavik.pulse2.client.common.launcher.DisconnectedException;
import com.privavik.pulse2.client.common.launcher.ILaunchProgressMonitor;
import com.privavik.pulse2.client.common.launcher.ILicenseLibrary;
import com.privavik.pulse2.client.common.launcher.ILocalEnvironment;
import com.privavik.pulse2.client.common.launcher.LauncherOperation;
import com.privavik.pulse2.client.common.launcher.LoginResponse;
import com.privavik.pulse2.client.common.launcher.model.BrandingServices;
import com.privavik.pulse2.client.common.launcher.model.LauncherProvisioningPlan;
import com.privavik.pulse2.client.common.launcher.model.LauncherUser;
import com.privavik.pulse2.client.common.launcher.model.LicenseBinding;
import com.privavik.pulse2.client.common.launcher.model.ProvisioningPlanningException;
import com.privavik.pulse2.client.common.launcher.model.SoftwareUpdate;
import com.privavik.pulse2.client.common.offlineinstaller.OfflineInstallerBundleService;
import com.privavik.pulse2.client.common.provisioning.ClientCatalogServices;
import com.privavik.pulse2.client.common.provisioning.ClientEnvironmentServices;
import com.privavik.pulse2.client.common.provisioning.IPulseSoftwareUpdate;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintBranding;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintProperties;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRelatedSoftware;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequiredCapability;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequiredPulseVersion;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequiredSoftware;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintTouchpointData;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintUpdateSite;
import com.privavik.pulse2.client.common.provisioning.blueprint.IClientBlueprintMeta;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalog;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalogSoftware;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalogSoftwareRequiredCapability;
import com.privavik.pulse2.client.common.provisioning.customizer.IPulseProvisioningCustomizer;
import com.privavik.pulse2.client.common.provisioning.customizer.IPulseProvisioningCustomizerService;
import com.privavik.pulse2.client.common.provisioning.customizer.IPulseProvisioningCustomizerV2;
import com.privavik.pulse2.client.common.provisioning.customizer.ProvisioningCustomizationEvent;
import com.privavik.pulse2.client.common.provisioning.errors.ErrorReportType;
import com.privavik.pulse2.client.common.provisioning.errors.ErrorReporterService;
import com.privavik.pulse2.client.common.provisioning.internal.Activator;
import com.privavik.pulse2.client.common.provisioning.internal.services.SystemRestartService;
import com.privavik.pulse2.client.installer.common.PulseInstallDefinition;
import com.privavik.pulse2.client.updatesite.injector.UpdateSitesCacheService;
import com.privavik.pulse2.common.http.AbstractConnectionSettings;
import com.privavik.pulse2.common.http.CommunicationsServices;
import com.privavik.pulse2.common.http.IDirectHostsContributor;
import com.privavik.pulse2.common.util.PulseURIUtil;
import com.privavik.pulse2.common.util.SortedProperties;
import com.privavik.pulse2.model.BlueprintUsageLog;
import com.privavik.pulse2.model.ExcludedLicense;
import com.privavik.pulse2.model.IRealmBlueprint;
import com.privavik.pulse2.model.RealmBlueprint;
import com.privavik.pulse2.model.RealmCustomizedBlueprint;
import com.privavik.pulse2.model.RealmMemberBlueprint;
import com.privavik.pulse2.model.properties.InstallerScope;
import com.privavik.pulse2.model.properties.PropertyScope;
import com.privavik.pulse2.model.properties.RealmBlueprintScope;
import com.privavik.pulse2.model.properties.RealmCustomizedBlueprintScope;
import com.privavik.pulse2.model.properties.RealmMemberBlueprintScope;
import com.privavik.pulse2.model.properties.SystemOverrideScope;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URI;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.SortedSet;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.equinox.internal.p2.director.SimplePlanner;
import org.eclipse.equinox.internal.p2.engine.InstallableUnitOperand;
import org.eclipse.equinox.internal.p2.engine.Operand;
import org.eclipse.equinox.internal.p2.engine.Phase;
import org.eclipse.equinox.internal.p2.engine.PropertyOperand;
import org.eclipse.equinox.internal.p2.engine.ProvisioningPlan;
import org.eclipse.equinox.internal.p2.metadata.IRequiredCapability;
import org.eclipse.equinox.internal.p2.metadata.repository.MetadataRepositoryManager;
import org.eclipse.equinox.internal.p2.repository.helpers.AbstractRepositoryManager;
import org.eclipse.equinox.internal.p2.update.Configuration;
import org.eclipse.equinox.internal.p2.update.Site;
import org.eclipse.equinox.p2.core.IAgentLocation;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.engine.IEngine;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.IProfileRegistry;
import org.eclipse.equinox.p2.engine.IProvisioningPlan;
import org.eclipse.equinox.p2.engine.ProvisioningContext;
import org.eclipse.equinox.p2.metadata.IArtifactKey;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.IInstallableUnitFragment;
import org.eclipse.equinox.p2.metadata.ILicense;
import org.eclipse.equinox.p2.metadata.IProvidedCapability;
import org.eclipse.equinox.p2.metadata.IRequirement;
import org.eclipse.equinox.p2.metadata.ITouchpointData;
import org.eclipse.equinox.p2.metadata.ITouchpointInstruction;
import org.eclipse.equinox.p2.metadata.ITouchpointType;
import org.eclipse.equinox.p2.metadata.IUpdateDescriptor;
import org.eclipse.equinox.p2.metadata.MetadataFactory.InstallableUnitDescription;
import org.eclipse.equinox.p2.metadata.MetadataFactory;
import org.eclipse.equinox.p2.metadata.Version;
import org.eclipse.equinox.p2.metadata.VersionRange;
import org.eclipse.equinox.p2.planner.IPlanner;
import org.eclipse.equinox.p2.planner.IProfileChangeRequest;
import org.eclipse.equinox.p2.query.IQueryResult;
import org.eclipse.equinox.p2.query.MatchQuery;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.equinox.p2.repository.IRepositoryManager;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepository;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepositoryManager;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepository;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepositoryManager;
import org.eclipse.maynstall.client.core.MaynstallActionServices;
import org.eclipse.osgi.service.environment.EnvironmentInfo;
import org.eclipse.osgi.util.ManifestElement;
import org.osgi.framework.Bundle;

/**
 * Functionality to interact with p2 metadata.
 */
@SuppressWarnings({ "deprecation", "restriction" })
public class P2Bridge {
	// Cached environment service, shared by every instance and filled lazily by
	// getEnvironmentInfo; getDefaultNL and getDefaultEnvironments read it only after that call
	// returns non-null.
	private static EnvironmentInfo info;

	// Millisecond time of the last full in-memory repository reset, read and advanced only by
	// timeToResetCaches; -1 means no reset has happened yet in this JVM.
	private static long lastFullMetaRefresh = -1;
    // Set by every constructor, so getActiveInstance returns the most recently constructed bridge,
    // or null before the first one exists.
    private static P2Bridge active = null;

    // Key of a blueprint property holding a comma-separated host list; getHosts reads it from each
    // requirement scope to build the set of hosts contacted without a proxy.
    private static String BYPASS_PROPERTY = "com.privavik.pulse.client.blueprint.update.site.bypass.hosts";                            //$NON-NLS-1$
    private static String LIST_SEPARATOR = ",";                              //$NON-NLS-1$

    // Runs every registered customizer's post-install hook on one shared event built from the
    // plan's blueprint and its IU operands. Returns null when no customizer is registered, which
    // tells launch that no customization applies. If any customizer asks for a restart, the system
    // restart service runs after all of them; a failed restart becomes a RuntimeException, which
    // perform does not catch, so it reaches perform's caller after the finally block runs.
    private ProvisioningCustomizationEvent fireInstalledEvent(LauncherProvisioningPlan launcherPlan) {
        IPulseProvisioningCustomizerService customizerService = P2Provider.service(IPulseProvisioningCustomizerService.class);
        List<IPulseProvisioningCustomizer> customizers = customizerService.getCustomizers();
        if (customizers.isEmpty())
            return null;

        ProvisioningCustomizationEvent event = new ProvisioningCustomizationEvent(launcherPlan.getBlueprint());
        event.setSoftwareUpdates(getSoftwareUpdates(launcherPlan));
        // The launch flag is set only for INSTALL_LAUNCH; a plain INSTALL tells customizers that
        // no launch follows.
        event.setLaunchRequested(launcherPlan.getOperation() == LauncherOperation.INSTALL_LAUNCH);
        boolean restart = false;
        for (IPulseProvisioningCustomizer customizer : customizers) {
            customizer.postProfileInstall(event);
            // The restart request latches: once any customizer has set it on the shared event,
            // later customizers cannot cancel the restart.
            restart = restart || event.isRestartRequested();
        }
        if (restart) {
            IStatus restartStatus = SystemRestartService.restartSystem();
            // The status is compared by identity with the shared OK_STATUS object, so only that
            // exact instance counts as success.
            if (restartStatus != Status.OK_STATUS) {
                throw new RuntimeException(restartStatus.getMessage());
            }
        }
        return event;
    }

    // Same flow as fireInstalledEvent but calls the post-update hook. The launch flag is true only
    // for UPDATE_LAUNCH; ORPHAN_LAUNCH also fires this event, so there customizers see the flag
    // false even though a launch follows.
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

    // Builds the event handed to launch when nothing was provisioned. Only customizers of the V2
    // type get the pre-launch hook; others are skipped. An event is still returned when the list
    // holds only older customizers, and no restart handling happens here.
    private ProvisioningCustomizationEvent fireLaunchEvent(LauncherProvisioningPlan launcherPlan) {
        IPulseProvisioningCustomizerService customizerService = P2Provider.service(IPulseProvisioningCustomizerService.class);
        List<IPulseProvisioningCustomizer> customizers = customizerService.getCustomizers();
        if (customizers.isEmpty())
            return null;

        ProvisioningCustomizationEvent event = new ProvisioningCustomizationEvent(launcherPlan.getBlueprint());
        event.setLaunchRequested(true);
        for (IPulseProvisioningCustomizer customizer : customizers) {
            if (customizer instanceof IPulseProvisioningCustomizerV2) {
                ((IPulseProvisioningCustomizerV2) customizer).preProfileLaunch(event);
            }
        }
        return event;
    }

    // Turns each IU operand of the plan into a SoftwareUpdate of its first (old) and second (new)
    // IU, so a removal has a null new IU and an addition a null old one. Property operands are
    // skipped, and a null operand array gives an empty list.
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

	/** The local environment. */
	private final ILocalEnvironment localEnvironment;
    // Set through setOffline; in cacheRepositories it suppresses the remote metadata refresh and
    // limits modifiable artifact repositories to one download thread.
    private boolean offline;
    // Forces cacheRepositories to refresh cached site metadata and to reset all in-memory
    // repositories, whatever timeToResetCaches decides.
    private boolean forceMetaRefresh;
    // Forwarded into every phase set this class builds for the engine, in install, update and the
    // version update of target-configuration groups.
    private boolean fullValidate = false;

    // Registers this bridge as the active instance; constructing a second bridge replaces the
    // first in getActiveInstance.
    public P2Bridge(ILocalEnvironment local) {
        active = this;
        this.localEnvironment = local;
    }

    // Single entry point for a launcher operation. Each provisioning branch returns the failing
    // status before firing any customizer event or launching. A CoreException thrown below becomes
    // its own status, while ProvisioningPlanningException and runtime exceptions such as a failed
    // restart propagate. The finally block persists mirror performance data and finishes the
    // monitor on every path, including exceptions.
    public IStatus perform(
            LauncherUser user,
            LauncherProvisioningPlan plan,
            LauncherOperation operation,
            PropertyScope scope,
            boolean force,
            ILaunchProgressMonitor monitor) throws ProvisioningPlanningException {

        // The prefix list comes from the system override scope, falling back to the heap and
        // permgen options, and is copied into a JVM system property so that anything reading it
        // later in this process through System.getProperty sees the same value.
        String deduplicatePrefixes = DelegatingPropertyService.getInstance().getStringProperty("com.privavik.pulse.client.jvmarg.deduplicate.prefixes", //$NON-NLS-1$
                new SystemOverrideScope(), "-Xmx,-Xms,-Xmm,-XX:MaxPermSize"); //$NON-NLS-1$
        System.setProperty("com.privavik.pulse.client.jvmarg.deduplicate.prefixes", deduplicatePrefixes); //$NON-NLS-1$

        try {
            switch (operation) {
            case INSTALL:
                IStatus installStatus = install(user, plan, monitor, scope, force);
                // matches takes a bitmask, so this is true for ERROR or CANCEL severity; OK, INFO
                // and WARNING results continue to the event and are returned as they are.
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
                // A launch that follows an install passes true for isClean, so the product is
                // started with -clean.
                return launch(plan, monitor, true, event);
            case UPDATE:
                // Updating needs an existing profile for the blueprint; without one an error
                // status is returned and nothing is provisioned.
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
                // When the profile being updated is the one this process runs from, named by the
                // eclipse.p2.profile system property, the update status is returned before the
                // error check, with no event and no launch.
                if (isUpdateOfSelf(plan.getBlueprint())) {
                    return updateStatus;
                }
                if (updateStatus.matches(IStatus.ERROR | IStatus.CANCEL)) {
                    return updateStatus;
                }
                event = fireUpdatedEvent(plan);
                return launch(plan, monitor, true, event);
            // These three operations provision nothing; they only fire the launch event and start
            // the product without -clean.
            case LAUNCH:
            case FORCE_UPTODATE_LAUNCH:
            case NO_UPDATE_NEEDED:
                event = fireLaunchEvent(plan);
                return launch(plan, monitor, false, event);
            case ORPHAN_LAUNCH:
                // True only when this branch actually provisioned something; it becomes launch's
                // isClean flag, so -clean is passed only after an install or applied updates.
                boolean execIntoProfile = false;
                if (!isInstalled(plan.getBlueprint())) {
                    installStatus = install(user, plan, monitor, scope, force);
                    execIntoProfile = true;
                    if (installStatus.matches(IStatus.ERROR | IStatus.CANCEL)) {
                        return installStatus;
                    }
                } else {
                    // For an installed profile, available updates are found from the repositories,
                    // checked by validateUpdates into a fresh plan and applied; an empty update
                    // set skips provisioning.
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
                // The updated event is fired even when no install or update happened, so
                // customizers always run before an orphan launch.
                event = fireUpdatedEvent(plan);
                return launch(plan, monitor, execIntoProfile, event);
            case UNINSTALL:
                // Uninstall only removes the profile from the p2 registry; attemptUninstall
                // swallows failures, so this branch returns OK regardless.
                attemptUninstall(plan.getBlueprint().getProfile());
                return Status.OK_STATUS;
            default:
                return new Status(IStatus.ERROR, "com.privavik.pulse2.client.common.exec", //$NON-NLS-1$
                        "Unknown operation [" + operation + "]"); //$NON-NLS-1$ //$NON-NLS-2$
            }
        } catch (CoreException ce) {
            // Failures from install, update, validateUpdates and the update search arrive here and
            // are reported as the returned status instead of an exception.
            return ce.getStatus();
        } finally {
            // Save mirror performance data
            MirrorsPerformanceRegistry.getInstance().persist();

            // The monitor may be null here, for example from callers that pass no progress
            // reporting.
            if (monitor != null)
                monitor.done();
        }
    }

    // True when the blueprint's profile id equals the eclipse.p2.profile system property, i.e. the
    // profile of the running process; false when the profile is missing or the property is unset.
    private boolean isUpdateOfSelf(ClientBlueprint blueprint) {
        IProfile profile = lookupProfile(blueprint);
        if (profile != null && profile.getProfileId().equals(System.getProperty("eclipse.p2.profile"))) {
            return true;
        } else {
            return false;
        }
    }

    // Installs the blueprint into a new profile. The profile is created and the plan reparented to
    // it before the engine runs; if the engine or markApplied fails, the profile is removed again
    // so a retry does not stop at the already-installed check. After success it rewrites
    // configuration files, syncs shortcuts, records the cache location and writes the
    // installed-profile metadata file.
    private IStatus install(LauncherUser user,
            LauncherProvisioningPlan plan, ILaunchProgressMonitor monitor, PropertyScope scope, boolean force) throws CoreException,
            ProvisioningPlanningException {

        // An existing profile returns an error status rather than throwing, so perform reports it
        // through the normal status path.
        if (isInstalled(plan.getBlueprint()))
            return new Status(IStatus.ERROR, "com.privavik.pulse2.client.common.exec", //$NON-NLS-1$
                    "Profile " + getDefaultProfileID(user, plan.getBlueprint()) //$NON-NLS-1$
                            + " is already installed; unable to proceed"); //$NON-NLS-1$


        // Non-ASCII install paths are allowed only on Windows with the i18n launcher property on,
        // which defaults to true; on every other platform supportsI18n is false.
        final boolean isWindows = Platform.OS_WIN32.equals(Platform.getOS());
        final boolean supportsI18n = isWindows && DelegatingPropertyService.getInstance().getBooleanProperty(
                "com.privavik.pulse.common.enable.i18n.eclipse.exe.support", new SystemOverrideScope(), true); //$NON-NLS-1$

        // the path is only checked where i18n support is not enabled
        String directory = plan.getInstallDir().getAbsolutePath();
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
                // The four characters are rejected, for example an install directory /home/u/dev#1
                // fails here with the profile id in the message.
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

        // The plan details are the p2 plan computed earlier; the cast to the internal plan class
        // is needed only to read its operands for logging.
        IProvisioningPlan plannedInstall = plan.getDetails();
        ClientBlueprint blueprint = plan.getBlueprint();

        dumpOperations((ProvisioningPlan) plannedInstall);

        // createProfile registers a new profile with a unique id, and the reparent call moves the
        // already computed plan onto it, so the engine changes this profile rather than whichever
        // one the plan was computed against.
        IProfile profile = createProfile(user, blueprint, plan.getInstallDir(), plan.getCacheDir(), plan.getBrandingProductId(), scope);
        P2Accessor.ProvisioningPlan_reparentToProfile(plannedInstall, profile);

        // Adds installer-version property operands when the plan installs a one-meta IU; because
        // the profile was just created, the old values are normally null and both properties are
        // added when the IU carries them.
        updatePlanForOneMetaPropertyUpdatesIfNeeded(plannedInstall);

        IEngine engineService = P2Provider.service(IEngine.class);
        // The phase set gets the artifact ids that skip validation from the property scope, the
        // fullValidate flag and one extra post-configure phase bound to the blueprint and this
        // bridge.
        PulseDefaultPhaseSet set = new PulseDefaultPhaseSet(
                extractArtifactIDsToNotValidate(scope), fullValidate, new Phase[] {new PulsePostConfigure(
                        5, plan.getBlueprint(), this)});

        IStatus status = engineService.perform(plannedInstall, set, monitor);
        // Only an ERROR result records the failed-install metric; a CANCEL still removes the
        // profile and throws, but tracks nothing.
        if (status.matches(IStatus.ERROR | IStatus.CANCEL)) {
            if (status.matches(IStatus.ERROR)) {
                trackMetric(blueprint,
                        isInExplorer() ?
                                BlueprintUsageLog.Metric.EXPLORER_INSTALL_FAILED :
                                BlueprintUsageLog.Metric.LEGACY_INSTALL_FAILED);
            }
            attemptUninstall(profile);
            throw new CoreException(status);
        }

        // Read once here to pick the completion metric: offline when the offline installer bundle
        // service is enabled.
        boolean isOffline = OfflineInstallerBundleService.getInstance().isEnabled();

        if (isInExplorer()) {
            blueprint.logToAudit("Pulse Explorer installed blueprint");
        } else {
            blueprint.logToAudit("Legacy installer installed blueprint");
        }

        // markApplied records the applied blueprint meta on the profile; from here on the returned
        // status is markApplied's, not the engine's.
        status = blueprint.markApplied(plan.getBlueprintMetaBeingApplied(), profile, null, force);

        // The completion metric is sent before markApplied's status is checked, so it is tracked
        // even when marking fails and the profile is removed below.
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
        // Configuration files and shortcuts are written only after the engine run and the applied
        // marker both succeeded.
        postProcessProfileAfterChanges(plan.getBlueprint(), profile);
        P2BridgeShortcuts.syncShortcuts(plan, profile, plan.requiresUninstallShortcut(), scope);

        if (plan.getBlueprint().getPrimaryID().startsWith("rb-")) { //$NON-NLS-1$
            // The returned names are discarded; the call is made only for what it does inside the
            // property service, and only for blueprints whose primary id starts with rb-.
            DelegatingPropertyService.getInstance().getPropertyNames(plan.getBlueprint().getPropertyScope());
        }

        // assures that when re-repairing a blueprint that its
        // original install directory is current.
        SessionServices.clearBlueprintDefaultDirForRepair(plan.getBlueprint().getPrimaryID());
        PulseClientProperties.setProperty(
                "com.privavik.pulse.client.previous.common.cache.location", //$NON-NLS-1$
                plan.getCacheDir().getAbsolutePath());
        // assures that the new cached location is now being tracked for next run
        PulseClientProperties.persist();

        // The metadata file is written last, after the cache location was persisted, so it exists
        // only for installs that completed every earlier step.
        persistInstalledProfileMetadata(plan, profile);

        return status;
    }

    // Removes the profile by id from the registry. Any Throwable is printed and swallowed, so
    // callers go on to throw their original failure status.
    private void attemptUninstall(IProfile profile) {
        try {
            P2Provider.service(IProfileRegistry.class).removeProfile(profile.getProfileId());
        } catch (Throwable ignore) {
            ignore.printStackTrace();
        }
    }

    // Profile id prefix; getDefaultProfileID and the last lookup step of getProfileIU spell out
    // the same text as a literal.
    public final static String PROFILE_ID_PREFIX = "com.poweredbypulse.profile-"; //$NON-NLS-1$
    public final static String PULSE_USERID_PROPERTY = "pulse.userid"; //$NON-NLS-1$
    // Marker set to true on root IUs by createIU and addRootIUProperties; getProfileIU looks for
    // it first as an IU property, then as a profile-level IU property.
    public final static String BLUEPRINT_ROOT_IU_PROPERTY = "com.poweredbypulse.blueprint-root-iu";
    public final static String PULSE_BLUEPRINTID_PROPERTY = "pulse.blueprintid"; //$NON-NLS-1$
    // Manifest header that readInstalledServices looks up in each OSGi bundle IU's manifest
    // instruction.
    public final static String PULSE_REMOTE_SERVICE_HEADER = "Pulse-Remote-Service";
    // Installer version keys; addPropertyIfNeeded copies them from a one-meta IU into the profile,
    // and trackMetric reads the internal one first, then the public one.
    public final static String PROFILE_PROP_VERSION_INTERNAL = "com.privavik.pulse.installer.version.internal";
    public final static String PROFILE_PROP_VERSION_PUBLIC = "com.privavik.pulse.installer.version.public";

    // Writes one properties file per profile under the configuration directory, named after the
    // profile id. Existing content is loaded first, so keys not set here survive a re-run after an
    // update. When the directory cannot be created or the file is not writable, the problem is
    // logged as SEVERE and nothing is written; no exception reaches install or update.
    private void persistInstalledProfileMetadata(LauncherProvisioningPlan plan, IProfile profile) {
        File propertiesFile = getInstalledProfileMetadataFile(profile);
        // getInstalledProfileMetadataFile already tried mkdirs and ignored its result, so this
        // check catches a directory that still could not be created.
        if (!propertiesFile.getParentFile().exists()) {
            if (!propertiesFile.getParentFile().mkdirs()) {
                Logger.getLogger(getClass().getName()).log(Level.SEVERE,
                        MessageFormat.format("Unable to create directory [{0}]",
                                propertiesFile.getParentFile().getAbsolutePath()));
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

        if (propertiesFile.exists()) {
            readProperties(properties, propertiesFile);
        }

        ClientBlueprint blueprint = plan.getBlueprint();

        properties.put(
                "user.db",
                Integer.toString(blueprint.getUserID()));

        // The logged-in user id is optional; when there is none, any user.id value loaded from an
        // earlier write is kept.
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
        // Catalog-defined ids are written only when the branding has them; otherwise earlier
        // values from the file stay.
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

        // Epoch milliseconds, refreshed on every install and update, so it records the last
        // provisioning time rather than the first install.
        properties.put("install.date", String.valueOf(System.currentTimeMillis()));

        // Absolute launcher path: for example install directory /apps/ide and executable name
        // eclipse give /apps/ide/eclipse.
        String executableName = getExecutableName(plan, new NullProgressMonitor());
        File exec = new File(plan.getInstallDir(), executableName);
        properties.put("exec", exec.getAbsolutePath());

        // add remote services data
        StringBuffer buffer = new StringBuffer();
        // Remote service names are joined with a bar, for example {a, b} becomes a|b; the order
        // follows HashSet iteration, and the key is set only when at least one service exists, so
        // an older value survives otherwise.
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

    // Returns the metadata file for a profile, for example id p-7-bp gives
    // installs/p-7-bp.properties; the directory is created as a side effect and a failed mkdirs is
    // ignored here.
    public static File getInstalledProfileMetadataFile(IProfile profile) {
        File directory = getInstalledProfileMetadataDirectory();
        if (!directory.exists()) {
            directory.mkdirs();
        }
        directory = new File(directory, profile.getProfileId() + ".properties");
        return directory;
    }

    // Collects remote service names declared by installed bundles. Each IU with the OSGi
    // touchpoint type has its manifest instruction parsed as a bundle manifest; the remote-service
    // header's value components are added to the set. A parse failure is logged per IU and does
    // not stop the scan; IUs without a manifest instruction or body are skipped.
    private Set<String> readInstalledServices(LauncherProvisioningPlan plan, IProfile profile) {
        Set<String> remoteServicesSet = new HashSet<>();
        Set<IInstallableUnit> installed = profile.query(QueryUtil.createIUAnyQuery(), new NullProgressMonitor()).toSet();
        for (IInstallableUnit iu : installed) {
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
                        // The manifest text is converted with the platform default charset before
                        // parsing.
                        ManifestElement.parseBundleManifest(new ByteArrayInputStream(body.getBytes()), map);
                        String value = map.get(PULSE_REMOTE_SERVICE_HEADER);
                        if (value != null) {
                            // parseHeader splits the header at commas into elements and
                            // getValueComponents splits each element's value at semicolons, so a
                            // header value "a;b, c" adds a, b and c.
                            for (ManifestElement element : ManifestElement.parseHeader(PULSE_REMOTE_SERVICE_HEADER, value)) {
                                for (String s : element.getValueComponents()) {
                                    remoteServicesSet.add(s);
                                }
                            }
                        }
                    } catch (Exception e) {
                        Logger.getLogger(P2Bridge.class.getName()).log(Level.WARNING,
                                "Could not parse MANIFEST for " + iu.getId(), e);
                    }
                }
            }
        }
        return remoteServicesSet;
    }

    // Stores the properties with the given comment line; the stream is closed in a finally block
    // and an IOException is logged as SEVERE without the exception object and without rethrowing.
    private void writeProperties(Properties properties, File file, String comments) {
        try {
            BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(file));
            try {
                properties.store(os, comments);
            } finally {
                os.close();
            }
        } catch (IOException e) {
            Logger.getLogger(getClass().getName()).log(Level.SEVERE, MessageFormat
                    .format("Could not persist properties to [{0}]", file.getAbsolutePath()));
        }
    }

	// Loads the file into the given properties; an IOException is logged as SEVERE and leaves
	// whatever was loaded before the failure.
	private void readProperties(Properties props, File file) {
		try {
			BufferedInputStream is = new BufferedInputStream(new FileInputStream(file));
			try {
				props.load(is);
			} finally {
				is.close();
			}
		} catch (IOException e) {
			Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, 
				MessageFormat.format("Could not read properties from [{0}]", file.getAbsolutePath())); //$NON-NLS-1$
		}		
	}
	
	// Fixed installs folder below the client configuration directory;
	// getInstalledProfileMetadataFile creates it on demand.
	private static File getInstalledProfileMetadataDirectory() {
		return new File(PulseClientPaths.getInstance().getConfigurationDirectory(), "com.privavik.pulse2.client.common.provisioning/installs");  //$NON-NLS-1$
	}
	
	// Rewrites the profile's configuration after an install or update. If config.ini cannot be
	// read, a warning is logged and the method returns without touching the launcher ini either.
	// Otherwise Eclipse 3.3 profiles get their startup bundle list rebuilt, the launcher ini is
	// rewritten, generated properties are merged over the file's content and the file is stored
	// back. On macOS a profile with a coexistent profile and the drop-ins reconciler also gets a
	// drop-ins folder.
	public void postProcessProfileAfterChanges(ClientBlueprint blueprint, IProfile profile) throws CoreException {
		File configIni = new File(new File(profile.getProperty(IProfile.PROP_INSTALL_FOLDER)), "configuration/config.ini");   //$NON-NLS-1$
		SortedProperties properties = new SortedProperties();
		{
			try {
				InputStream is = new BufferedInputStream(new FileInputStream(configIni));
				try {
					properties.load(is);
				} finally {
					is.close();
				}

			} catch (IOException e) {
				Logger.getLogger(P2Bridge.class.getName()).log(Level.WARNING, configIni + " does not exist.", e); //$NON-NLS-1$
				return;
			}
		}

		if (isEclipse33(profile)) {
			updateForEclipse33(blueprint, profile, properties);
		}
		// isRegistration is false for Eclipse 3.3 profiles, so their -showsplash value stays
		// unchanged in the launcher ini.
		updateLauncherIniSettings(blueprint, profile, !isEclipse33(profile));
		// The loaded file is passed as the internal properties so splash path and framework
		// location can be reused; putAll then overwrites every key that getProfileConfigProperties
		// produced.
		properties.putAll(getProfileConfigProperties(blueprint, profile, properties, true));
		
		try {
			final OutputStream out = new BufferedOutputStream(new FileOutputStream(configIni));
			try {
				properties.store(out, "Generated by Pulse at " + new Date()); //$NON-NLS-1$
			} finally {
				out.close();
			}
		} catch (IOException e) {
			// Write failures become a CoreException, which install and update let propagate to
			// perform.
			throw new CoreException(CommonExecActivator.createErrorStatus(e));
		}
		if ("macosx".equals(Platform.getOS())  //$NON-NLS-1$
			&& needsCoexistentDropins(profile)) {
			try {
				createCoexistentDropinsFolder(profile);
			} catch (Exception e) {
				throw new CoreException(CommonExecActivator.createErrorStatus(e));
			}
		}
	}
	
	// Both conditions are needed: the install folder must have a coexistent profile, and the
	// profile must contain the drop-ins reconciler IU.
	private boolean needsCoexistentDropins(IProfile profile) {
		if (!ShortcutServices.getDefault().hasCoexistentProfile(profile.getProperty(IProfile.PROP_INSTALL_FOLDER)))
			return false;
		IQueryResult queryResult = profile.query(QueryUtil.createIUQuery("org.eclipse.equinox.p2.reconciler.dropins"), new NullProgressMonitor()); //$NON-NLS-1$
		return !queryResult.isEmpty();
	}
	
	// Creates a drop-ins folder beside a macOS app bundle. The install folder must end with
	// .app/Contents/Profile, as makeUniquePath builds it on macOS; that suffix is cut by length
	// only, so /Applications/My IDE.app/Contents/Profile gives /Applications/My IDE Drop-ins. An
	// existing folder means nothing is done. Inside it a symbolic link named dropins points at the
	// bundle's own dropins folder, and the product marker file is copied or created empty.
	private void createCoexistentDropinsFolder(IProfile profile) throws IOException, InterruptedException {
		final String installFolder = profile.getProperty(IProfile.PROP_INSTALL_FOLDER);
		final File primaryDropinsFolder = new File(installFolder, "dropins"); //$NON-NLS-1$
		final File primaryProductFile = new File(installFolder, ".eclipseproduct"); //$NON-NLS-1$
		
		final String dir = installFolder.substring(0, installFolder.length() - ".app/Contents/Profile".length()); //$NON-NLS-1$
		final String dropinsDir = dir + " Drop-ins"; //$NON-NLS-1$
		final File dropinsFolder = new File(dropinsDir);
		if (dropinsFolder.exists())
			return;
		dropinsFolder.mkdirs();

		List<String> cmds = new ArrayList<String>();
		cmds.add("/bin/ln"); //$NON-NLS-1$
		cmds.add("-s");  //$NON-NLS-1$
		cmds.add(primaryDropinsFolder.getAbsolutePath());
		cmds.add(new File(dropinsFolder, "dropins").getAbsolutePath()); //$NON-NLS-1$
		// The link is made by running /bin/ln -s from the new folder through the platform exec
		// service.
		PlatformServices.getInstance().exec(dropinsFolder, cmds);

		final File dropinsProductFile = new File(dropinsFolder, ".eclipseproduct"); //$NON-NLS-1$
		if (primaryProductFile.exists()) {
			PlatformServices.getInstance().copyFile(primaryProductFile, dropinsProductFile, new NullProgressMonitor());
		} else {
			dropinsProductFile.createNewFile();
		}
	}

	
	// Builds the properties merged into config.ini: client path system properties, a handshake id,
	// splash path, blueprint id, server URL, session credentials when present, a base directory
	// override outside legacy mode, the default workspace, the p2 data area when registering, the
	// product id, a relocated framework and a resolved splash file. Properties rejects null
	// values, so the server URL, primary id and product must all be set or setProperty throws.
	public Properties getProfileConfigProperties(IClientBlueprintMeta blueprintMeta, IProfile profile, Properties internal, boolean isRegistration) {
		Properties result = new SortedProperties();
		for (String path : PulseClientPaths.CLIENT_PATH_PROPERTIES) {
			String value = System.getProperty(path);
			if (value != null)
				result.setProperty(path, value);
		}
		{
			final PulseInstallDefinition installDefinition = new PulseInstallDefinition();
			// A handshake id is obtained from a new install definition on every call, so each
			// regeneration of config.ini writes the value setupUniqueHandshakeID returns at that
			// moment.
			result.setProperty("com.privavik.pulse.client.handshake.id", installDefinition.setupUniqueHandshakeID()); //$NON-NLS-1$
		}
		
		ClientBlueprintBranding branding = blueprintMeta.getBranding();
		// The branding's product bundle wins; only without one is the splash path copied over from
		// the existing config.ini.
		if (branding.getProductBundle() != null && branding.getProductBundle().length() > 0) {
			result.setProperty("osgi.splashPath", "platform:/base/plugins/" + branding.getProductBundle()); //$NON-NLS-1$ //$NON-NLS-2$
		} else {
			String splashPath = internal.getProperty("osgi.splashPath"); //$NON-NLS-1$
			if (splashPath != null)
				result.setProperty("osgi.splashPath", splashPath); //$NON-NLS-1$
		}
		result.setProperty("com.privavik.pulse.client.blueprint.id", blueprintMeta.getPrimaryID()); //$NON-NLS-1$
		result.setProperty("com.privavik.pulse.common.server.url", PulseClientProperties.getProperty("com.privavik.pulse.common.server.url")); //$NON-NLS-1$ //$NON-NLS-2$
		{
			// Credentials are read from the shared installer session and written only when the
			// session holds them.
			if (MaynstallActionServices.getInstance().getSession().get("_credentials") != null) //$NON-NLS-1$
				result.setProperty("com.privavik.pulse.client.credentials", (String)MaynstallActionServices.getInstance().getSession().get("_credentials")); //$NON-NLS-1$ //$NON-NLS-2$
		}
		
		if (!PulseClientPaths.getInstance().isLegacyMode()) {
			result.setProperty("com.privavik.pulse.client.basedir.location.override", PulseClientPaths.getInstance().getBaseDirectory().getAbsolutePath()); //$NON-NLS-1$
		}
		String workspaceDir = blueprintMeta.getBranding().getDefaultWorkspaceDirectory();
		if (workspaceDir == null)
			workspaceDir = "@user.home/Workspaces/" + branding.getWorkspaceName(); //$NON-NLS-1$
		result.setProperty("osgi.instance.area.default", workspaceDir); //$NON-NLS-1$

		if (isRegistration)
			result.setProperty("eclipse.p2.data.area", URIUtil.toUnencodedString(getP2DataArea(profile)));
		result.setProperty("eclipse.product", blueprintMeta.getBranding().getProduct()); //$NON-NLS-1$
		{
			// The framework jar name is taken after the last slash, for example
			// file:/x/plugins/org.eclipse.osgi_3.5.0.jar gives org.eclipse.osgi_3.5.0.jar; it is
			// rewritten to the copy under the cache base plugins folder only when that file
			// exists, otherwise config.ini keeps its own value.
			String osgiBase = internal.getProperty("osgi.framework"); //$NON-NLS-1$
			if (osgiBase != null) {
				String location = osgiBase.substring(osgiBase.lastIndexOf("/") + 1); //$NON-NLS-1$
				File cacheDir = PulseClientPaths.getInstance().getCacheBaseDirectory();
				File pluginsDir = new File(cacheDir, "plugins"); //$NON-NLS-1$
				File osgiBaseFile = new File(pluginsDir, location);
				if (osgiBaseFile.exists()) {
					result.setProperty("osgi.framework", URIUtil.toUnencodedString(osgiBaseFile.toURI())); //$NON-NLS-1$
				}
			}
		}
		
		String splashLocation = result.getProperty("osgi.splashPath");
		// Only splash paths in platform:/base/plugins/<id> form are resolved; the installed IU's
		// version locates splash.bmp in the profile cache first and then the shared cache, and
		// osgi.splashLocation is set only when the file is found.
		if (splashLocation != null && splashLocation.startsWith("platform:/base/plugins/")) {
			String splashId = splashLocation.substring("platform:/base/plugins/".length());
			Version version = findVersionForBundle(profile, splashId);
			if (version != null) {
				File splashFile = findSplash(profile.getProperty("org.eclipse.equinox.p2.cache"), splashId, version);
				if (splashFile == null)
					splashFile = findSplash(profile.getProperty("org.eclipse.equinox.p2.cache.shared"), splashId, version);
				if (splashFile != null) {
					result.setProperty("osgi.splashLocation", splashFile.getAbsolutePath());
				}
			}
			
		}
		
		return result;
	}

	// Looks for splash.bmp inside an unpacked bundle directory named <id>_<version> under
	// base/plugins, for example plugins/com.x.brand_1.2.0/splash.bmp; a null base, a missing
	// directory or a missing file gives null, and jarred bundles are never found.
	private File findSplash(String base, String bundleId, Version version) {
		if (base == null)
			return null;
		File bundleDir = new File(base, "plugins/" + bundleId + "_" + version.toString());
		if (bundleDir.exists()) {
			File splashFile = new File(bundleDir, "splash.bmp");
			if (splashFile.exists())
				return splashFile;
		}
		return null;
	}

	// Returns the version of the first IU with that id in the profile, or null; when several
	// versions are installed the one returned depends on the query result's iteration order.
	private Version findVersionForBundle(IProfile profile, String bundleId) {
		IQueryResult queryResult = profile.query(QueryUtil.createIUQuery(bundleId), new NullProgressMonitor());
		if (queryResult.isEmpty())
			return null;
		IInstallableUnit iu = (IInstallableUnit)queryResult.iterator().next();
		return iu.getVersion();
	}

	/**
	 * Rewrites the launcher ini file of the given client profile, setting its -configuration,
	 * -install, -vm and -showsplash entries. -install is only written when the installed
	 * eclipse touchpoint supports it.
	 */
	private void updateLauncherIniSettings(IClientBlueprintMeta blueprintMeta, IProfile profile, boolean isRegistration) throws CoreException {
		// Stays true when no eclipse touchpoint IU is installed; any installed one below version
		// 1.0.100 turns it false, which stops -install from being written.
		boolean touchPointOK = true;
		{
			IQueryResult<IInstallableUnit> queryResult = profile.query(QueryUtil.createIUQuery("org.eclipse.equinox.p2.touchpoint.eclipse"), new NullProgressMonitor()); //$NON-NLS-1$
			Set<IInstallableUnit> iusWithLauncherSupport = queryResult.toSet();			
			for (IInstallableUnit res : iusWithLauncherSupport) {
				if (res.getVersion().compareTo(Version.createOSGi(1, 0, 100)) < 0) {
					touchPointOK= false;
				}
			}
		}
		
		File launcherConfigFile = P2LauncherServices.getDefault().getLauncherConfigurationFile(profile);
		// The new content goes to a sibling .new file first; the old file is deleted and the new
		// one renamed into place only after both streams are closed, and the rename result is not
		// checked.
		File newLauncherConfigFile = new File(launcherConfigFile.getAbsolutePath() + ".new");

		try {
			boolean foundExistingConfiguration = false;
			
			BufferedReader ini = null;
			if (launcherConfigFile.exists()) {
				BufferedInputStream bin = new BufferedInputStream(new FileInputStream(launcherConfigFile));
				// The mark lets the first five bytes be compared against the #ansi and #utf8
				// markers and then reset, so the reader still sees the marker line; without a
				// marker the platform default charset is used.
				bin.mark(100);
				byte data[] = new byte[5];
				int read = bin.read(data);
				bin.reset();
				if (read < 0)
					read = 0;
				String encoding = null;
				if ("#ansi".equals(new String(data, 0, read, "ISO-8859-1"))) { //$NON-NLS-1$ //$NON-NLS-2$
					encoding = "ISO-8859-1"; //$NON-NLS-1$
				} else if ("#utf8".equals(new String(data, 0, read, "UTF-8"))) { //$NON-NLS-1$ //$NON-NLS-2$
					encoding = "UTF-8"; //$NON-NLS-1$
				}
				if (encoding == null)
					ini = new BufferedReader(new InputStreamReader(bin));
				else
					ini = new BufferedReader(new InputStreamReader(bin, encoding));
			}
			String configuration = new File(profile.getProperty(IProfile.PROP_INSTALL_FOLDER), "configuration").getAbsolutePath(); //$NON-NLS-1$
			try {
				PrintWriter out;
				// Output is UTF-8 with a #utf8 marker on Windows when the i18n property is on,
				// which it is by default, and ISO-8859-1 with an #ansi marker otherwise; old
				// marker lines are dropped below, so only this one remains.
				if ("win32".equals(Platform.getOS()) && //$NON-NLS-1$
					DelegatingPropertyService.getInstance().getBooleanProperty("com.privavik.pulse.common.enable.i18n.eclipse.exe.support",  //$NON-NLS-1$
							new SystemOverrideScope(), true)) {
					out = new PrintWriter(newLauncherConfigFile, "UTF-8"); //$NON-NLS-1$
					out.println("#utf8 (do not remove)"); //$NON-NLS-1$
				} else {
					out = new PrintWriter(newLauncherConfigFile, "ISO-8859-1"); //$NON-NLS-1$
					out.println("#ansi (do not remove)"); //$NON-NLS-1$
				}
				try {
					// These flags drive a one-line lookahead: skipNextLine drops the value after a
					// removed option, replaceNextLine swaps the -install value for the install
					// folder, replaceVMNextLine swaps the first -vm value, and seenVM and
					// wroteInstall keep those options from appearing twice.
					boolean skipNextLine = false;
					boolean replaceNextLine = false;
					boolean replaceVMNextLine = false;
					boolean seenVM = false;
					boolean wroteInstall = false;
					String installFolder = new File(profile.getProperty(IProfile.PROP_INSTALL_FOLDER)).getAbsolutePath();

					if (ini != null) {
						String line = null;
						while ((line = ini.readLine()) != null) {
							// The value-replacement checks run before trimming and before the skip
							// check, so a flagged value line is replaced whatever its whitespace.
							if (replaceNextLine) {
								out.println(installFolder);
								replaceNextLine = false;
								continue;
							}
							
							if (replaceVMNextLine) {
								// The VM path registered for this profile id replaces the old
								// value; when none is registered the original line is kept.
								File vm = InterceptingEngine.workwaroundGetVMForProfileID(profile.getProfileId());
								if (vm != null) {
									out.println(vm.getAbsolutePath());
								} else {
									out.println(line);
								}
								replaceVMNextLine = false;
								continue;
							}
							
							if (skipNextLine) {
								skipNextLine = false;
								continue;
							}
							
							line = line.trim();
							// Blank lines and old encoding markers are dropped, so a rewrite never
							// doubles the marker written above.
							if (line.length() == 0 || line.startsWith("#utf8") || line.startsWith("#ansi")) //$NON-NLS-1$ //$NON-NLS-2$
								continue;

							if (line.equals("-install")) { //$NON-NLS-1$
								// With a too-old touchpoint or a second -install, both the option
								// and its value are dropped; otherwise the option is printed at
								// the bottom of the loop and its value replaced on the next line.
								if (!touchPointOK || wroteInstall) {
									skipNextLine = true;
									continue;
								}
								replaceNextLine = true;
								wroteInstall = true;
							}
							
							if (line.equals("-configuration")) { //$NON-NLS-1$
								// The old value line is consumed here and the current
								// configuration folder written instead, for example -configuration
								// /old/cfg becomes -configuration <install>/configuration.
								foundExistingConfiguration = true;
								ini.readLine();
								out.println(line);
								out.println(configuration);
								continue;
							}
							// When registering, the bundle id after -showsplash is replaced by the
							// absolute path of its splash.bmp if one is found in either cache;
							// otherwise the id is kept. Without registration this branch is
							// skipped and both lines are copied unchanged.
							if (line.equals("-showsplash") && isRegistration) { //$NON-NLS-1$
								out.println(line);
								String bundleId = ini.readLine();
								Version version = findVersionForBundle(profile, bundleId);
								if (version != null) {
									File splashFile = findSplash(profile.getProperty("org.eclipse.equinox.p2.cache"), bundleId, version);
									if (splashFile == null)
										splashFile = findSplash(profile.getProperty("org.eclipse.equinox.p2.cache.shared"), bundleId, version);
									if (splashFile != null) {
										out.println(splashFile.getAbsolutePath());
									} else {
										out.println(bundleId);
									}
								} else {
									out.println(bundleId);
								}
								continue;
							}
							if (line.equals("-vm")) {  //$NON-NLS-1$
								// Only the first -vm survives; later ones are dropped together
								// with their values.
								if (seenVM) {
									skipNextLine = true;
									continue;
								}
								seenVM = true;
								replaceVMNextLine = true;
							}
							
							// Options after -vmargs go to the JVM instead of the launcher, so a
							// missing -configuration, and below a missing -install, are inserted
							// just before -vmargs.
							if (!foundExistingConfiguration && line.equals("-vmargs")) { //$NON-NLS-1$
								// configuration switch is missing !
								out.println("-configuration"); //$NON-NLS-1$
								out.println(configuration);
								foundExistingConfiguration = true;
							}
							
							if (!wroteInstall && touchPointOK && line.equals("-vmargs")) { //$NON-NLS-1$
								out.println("-install"); //$NON-NLS-1$
								out.println(installFolder);
								wroteInstall= true;
							}
							out.println(line);
						}
					}
					// When the file had neither option, or did not exist at all, they are appended
					// at the end; a missing launcher ini thus becomes the marker line,
					// -configuration with its path and -install with its path.
					if (!foundExistingConfiguration) {
						out.println("-configuration"); //$NON-NLS-1$
						out.println(configuration);
						foundExistingConfiguration = true;
					}
					if (!wroteInstall && touchPointOK) {
						out.println("-install"); //$NON-NLS-1$
						out.println(installFolder);
						wroteInstall= true;
					}
				} finally {
					out.close();
				}
			} finally {
				if (ini != null)
					ini.close();
			}
				
			// Between the delete and the rename no launcher ini exists under its real name.
			launcherConfigFile.delete();
			newLauncherConfigFile.renameTo(launcherConfigFile);
			
		} catch (IOException e) {
			throw new CoreException(CommonExecActivator.createErrorStatus(e));
		}

	}
	
	// Rebuilds osgi.bundles for an Eclipse 3.3 profile. The existing list is parsed, then four
	// startup bundles get fixed start levels and version ranges; each entry is resolved to a file
	// in the caches and written as reference:<url>, with @<level> when a level is set. A missing
	// targetcfg bundle is ignored silently and other missing bundles are logged, while a missing
	// framework bundle throws. Finally an addons site is registered in platform.xml.
	private void updateForEclipse33(IClientBlueprintMeta blueprintMeta, IProfile profile, Properties properties) throws CoreException {
		Map<String,String> bundles = new HashMap<String, String>();
		Map<String,VersionRange> versions = new HashMap<String, VersionRange>();
		String osgiBundleDef = properties.getProperty("osgi.bundles"); //$NON-NLS-1$
		if (osgiBundleDef != null) {
			parseOSGiBundles(osgiBundleDef, bundles, versions);
		}
		
		// These puts replace any start levels parsed from the file for the same ids.
		bundles.put("org.eclipse.equinox.common", "2:start"); //$NON-NLS-1$ //$NON-NLS-2$
		bundles.put("org.eclipse.update.configurator", "3:start"); //$NON-NLS-1$ //$NON-NLS-2$
		bundles.put("org.eclipse.core.runtime", "start");  //$NON-NLS-1$//$NON-NLS-2$
		bundles.put("com.privavik.pulse2.client.targetcfg.ui", "start"); //$NON-NLS-1$ //$NON-NLS-2$

		// Fixed ranges replace the exact-version ranges parseOSGiBundles derived for these ids, so
		// the highest installed version inside each range is chosen by locateIU.
		versions.put("org.eclipse.equinox.common", new VersionRange("[3.3.0.v20070426, 3.4.0.v20080421-2006)")); //$NON-NLS-1$ //$NON-NLS-2$
		versions.put("org.eclipse.update.configurator", new VersionRange("[3.2.101.R33x_v20070810,3.2.200.v20080417)")); //$NON-NLS-1$ //$NON-NLS-2$
		versions.put("org.eclipse.core.runtime", new VersionRange("[3.3.100.v20070530,3.4.0.v20080512)")); //$NON-NLS-1$ //$NON-NLS-2$
		versions.put("com.privavik.pulse2.client.targetcfg.ui", new VersionRange("0.0.0")); //$NON-NLS-1$ //$NON-NLS-2$
		
		StringBuffer osgiBundles = new StringBuffer();
		// Keys come from a HashMap, so the order of entries in the written osgi.bundles list is
		// not defined.
		for (String bundleID : bundles.keySet()) {
			if (osgiBundles.length() > 0) {
				osgiBundles.append(',');
			}
			try {
				File bundleFile = locateIU(bundleID, versions.get(bundleID), profile);
				osgiBundles.append("reference:"); //$NON-NLS-1$
				osgiBundles.append(getURL(bundleFile.getAbsoluteFile()));
				String pair = bundles.get(bundleID);
				// A level is appended only when non-blank, for example 2:start gives
				// reference:file:/cache/plugins/org.eclipse.equinox.common_3.3.0.jar@2:start.
				if (pair != null && (pair = pair.trim()).length() > 0) {
					osgiBundles.append('@');
					osgiBundles.append(pair);
				}
			} catch (CoreException e) {
				//find problems for the targetcfg IU are ignored
				if (!"com.privavik.pulse2.client.targetcfg.ui".equals(bundleID)) {
					Logger.getLogger("com.privavik.pulse2.client.common.exec").log(Level.WARNING, "Unable to find bundle " + bundleID + " when configuring startup bundles", e);
				}
			}
		}
		properties.setProperty("osgi.bundles", osgiBundles.toString());  //$NON-NLS-1$
		
		// The framework must resolve to a 3.3.x org.eclipse.osgi in the caches; otherwise
		// locateIU's CoreException leaves this method before the addons folder is set up.
		File osgiFile = locateIU("org.eclipse.osgi", new VersionRange("[3.3.0, 3.4.0)"), profile);
		String url = getURL(osgiFile);
		properties.setProperty("osgi.framework", "reference:" + url); //$NON-NLS-1$ //$NON-NLS-2$
		File installFolder = new File(profile.getProperty(IProfile.PROP_INSTALL_FOLDER));
		
		// The addons folder with plugins and features subfolders is created on each call; mkdir
		// results are ignored, so existing folders are fine.
		File addonsFolder = new File(installFolder, "addons"); //$NON-NLS-1$
		addonsFolder.mkdir();
		new File(addonsFolder, "plugins").mkdir(); //$NON-NLS-1$
		new File(addonsFolder, "features").mkdir();  //$NON-NLS-1$
		
		try {
			String addonsUrl = URIUtil.toUnencodedString(addonsFolder.toURI());
			File platformXML = new File(installFolder, "configuration/org.eclipse.update/platform.xml"); //$NON-NLS-1$
			// Without platform.xml the method returns here, after the addons folder has been
			// created.
			if (!platformXML.exists()) {
				return;
			}
			
			boolean foundExisting = false;
			Configuration config = P2Accessor.ConfigurationParser_parse(platformXML, URIUtil.toURL(installFolder.toURI()));
			// The addons site is matched by its unencoded URL string, so it is added only once; a
			// new site is enabled, updateable and uses the USER-EXCLUDE policy.
			for (Site site: config.getSites()) {
				if (site.getUrl().equals(addonsUrl)) {
					foundExisting = true;
				}
			}
			if (!foundExisting) {
				Site site = new Site();
				site.setEnabled(true);
				site.setPolicy("USER-EXCLUDE"); //$NON-NLS-1$
				site.setUpdateable(true);
				site.setUrl(addonsUrl);
				config.add(site);
			}
			P2Accessor.ConfigurationWriter_save(config, platformXML, null);
		} catch (Exception e) {
			throw new CoreException(CommonExecActivator.createErrorStatus(e));
		}
	}
	
	// Splits an osgi.bundles value into bundle ids, start levels and version ranges. For example
	// org.example.foo_1.2.0.jar@4:start gives id org.example.foo, level 4:start and range
	// [1.2.0,1.2.0]. Entries are separated by commas; a reference: prefix is removed and URL
	// entries are reduced to the last path segment before the version is split off.
	private void parseOSGiBundles(String osgiBundleDef, Map<String,String> bundles, Map<String,VersionRange> versions) {
		StringTokenizer tokenizer = new StringTokenizer(osgiBundleDef, ","); //$NON-NLS-1$
		while (tokenizer.hasMoreTokens()) {
			String bundleInfo = tokenizer.nextToken();
			String bundleID, bundleStartLeval; 
				
			int index = bundleInfo.indexOf('@');
			// index must be above zero, so an entry starting with @ is taken whole as the id; a
			// trailing @ gives an empty level.
			if (index > 0) {
				bundleID = bundleInfo.substring(0, index);
				if (index + 1 < bundleInfo.length()) {
					bundleStartLeval = bundleInfo.substring(index + 1);
				} else {
					bundleStartLeval = ""; //$NON-NLS-1$
				}
			} else {
				bundleID = bundleInfo;
				bundleStartLeval = ""; //$NON-NLS-1$
			}
			
			if (bundleID.startsWith("reference:")) {  //$NON-NLS-1$
				bundleID =  bundleID.substring("reference:".length()); //$NON-NLS-1$
			}
			
			String musterBundleID = bundleID;
			try {
				// A URL entry such as file:plugins/x_1.0.jar is reduced to its last path segment
				// x_1.0.jar; a plain id has no protocol, throws MalformedURLException and is kept
				// as it is.
				URL url = new URL(bundleID);
				musterBundleID = new Path(url.getPath()).lastSegment();
			} catch (MalformedURLException e) {
				//not a URL, treated as a file path
			}
			if (musterBundleID.startsWith("file:")) {  //$NON-NLS-1$
				musterBundleID = musterBundleID.substring("file:".length()); //$NON-NLS-1$
			}
			// The .jar suffix is removed case-insensitively by its four-character length.
			if (musterBundleID.toLowerCase().endsWith(".jar")) {  //$NON-NLS-1$
				musterBundleID = musterBundleID.substring(0, musterBundleID.length()- 4);
			}
			// Underscores not followed by a digit are skipped, so org.my_tool_2.0.0 splits into id
			// org.my_tool and version 2.0.0.
			index = musterBundleID.indexOf('_');
			while (index >= 0 && index + 1 < musterBundleID.length() && !Character.isDigit(musterBundleID.charAt(index+1))) {
				index = musterBundleID.indexOf('_', index+1);
			}
			String vRange;
			// No usable version, including an underscore as the last character, gives range 0.0.0,
			// which as a p2 range means any version from 0.0.0 upward.
			if (index > 0 && index + 1 < musterBundleID.length()) {
				vRange = musterBundleID.substring(index + 1);
				musterBundleID = musterBundleID.substring(0, index);
			} else {
				vRange = null;
			}
			bundles.put(musterBundleID, bundleStartLeval);
			if (vRange == null) {
				versions.put(musterBundleID, new VersionRange("0.0.0")); //$NON-NLS-1$
				continue;
			} else {
				// A version text that VersionRange cannot parse falls back to the open 0.0.0
				// range.
				try {
					versions.put(musterBundleID, new VersionRange("[" + vRange + "," + vRange + "]")); //$NON-NLS-1$
				} catch (Exception e) {
					versions.put(musterBundleID, new VersionRange("0.0.0")); //$NON-NLS-1$
				}
			}
		}
	}

	// Result of readVMArgs: the trimmed lines after -vmargs and whether a -vm option appears
	// before it.
	private class IniContents
	{
		List<String> vmArgs = new ArrayList<String>();
		boolean hasVm = false;

		public IniContents()
		{
		}
	}

	// Resolves a startup bundle to a file. Among matching profile IUs the highest version wins;
	// plugins/<id>_<version>.jar is tried before the unpacked directory, in the shared cache first
	// and then the profile cache. No IU, or no existing file, throws CoreException. The profile
	// must have a cache property, since a null path makes the File constructor throw.
	private File locateIU(String iuName, VersionRange iuVersionRange,
			IProfile profile) throws CoreException {
		IQueryResult result = profile.query(
				QueryUtil.createIUQuery(iuName, iuVersionRange),
				new NullProgressMonitor()
		);
		List iuList = new ArrayList( result.toSet() );
		
		if( iuList.isEmpty() ) {
			throw new CoreException( 
						CommonExecActivator.createErrorStatus("Could not locate required startup bundle " + iuName) 
					);
		}
		// Find the maximum version
		Collections.sort( iuList, new Comparator<IInstallableUnit>() {
			// Negating compareTo sorts descending, so the highest version ends up at index zero.
			public int compare(IInstallableUnit iu1, IInstallableUnit iu2) {
				return -1 * iu1.getVersion().compareTo( iu2.getVersion() );
			}
		} );
		
		IInstallableUnit iu = (IInstallableUnit) iuList.get( 0 );
		String bundleDirName = "plugins/" + iu.getId() + "_" + iu.getVersion();

		File sharedCacheLocation = null;
		File bundleLocation = null;

		// First try the shared location
		String sharedLocationName = profile.getProperty("org.eclipse.equinox.p2.cache.shared");
		if( sharedLocationName != null ) {
			sharedCacheLocation = new File( sharedLocationName );
			if( sharedCacheLocation.exists() ) {

				bundleLocation = new File( sharedCacheLocation, bundleDirName + ".jar" );
				if( !bundleLocation.exists() ) {
					bundleLocation = new File( sharedCacheLocation, bundleDirName );
				}
			}
		}

		// Try the alternate cache location
		final File cacheLocation = new File( profile.getProperty("org.eclipse.equinox.p2.cache") );
		// The profile's own cache is tried when there is no shared cache or the bundle is not in
		// it.
		if( bundleLocation == null || !bundleLocation.exists() ) {
			bundleLocation = new File( cacheLocation, bundleDirName + ".jar" );
			if( !bundleLocation.exists() ) {
				bundleLocation = new File( cacheLocation, bundleDirName );
			}
		}

		if( bundleLocation != null && bundleLocation.exists() ) {
			return bundleLocation;
		}

		throw new CoreException( 
				CommonExecActivator.createErrorStatus("Could not locate required startup bundle " + iuName)
				);
	}


	// File.toURL does not escape characters, so a path with a space such as /a b/x.jar becomes
	// file:/a b/x.jar.
	private String getURL(File file) throws CoreException {
		try {
			return file.toURL().toExternalForm();
		}
		catch( MalformedURLException mue ) {
			throw new CoreException( 
					CommonExecActivator.createErrorStatus("Could not determine url for " + file, mue) 
					);
		}
	}

	
	// True when any installed org.eclipse.osgi IU has major segment 3 and minor below 4, for
	// example 3.3.2 but not 3.4.0 or 4.2; the first two segments must be numeric, as in OSGi
	// versions, for the Integer casts.
	private boolean isEclipse33( IProfile profile ) {
		IQueryResult result = profile.query( QueryUtil.createIUQuery( "org.eclipse.osgi" ), new NullProgressMonitor() );
		for( Iterator it = result.toSet().iterator(); it.hasNext(); ) {
			IInstallableUnit iu = (IInstallableUnit) it.next();
			if( ((Integer) iu.getVersion().getSegment( 0 )).intValue() == 3 &&
			    ((Integer) iu.getVersion().getSegment( 1 )).intValue() < 4 ) {
				return true;
			}
		}
		return false;
	}

	// True when at least one installed IU with the id is older than v; false when the bundle is
	// absent or every installed version is v or newer.
	public static boolean isBundleLessThan( IProfile profile, String bundleId, Version v ) {
		IQueryResult result =
			profile.query( QueryUtil.createIUQuery( bundleId ),
			        new NullProgressMonitor() );

		for( Iterator iter = result.toSet().iterator(); iter.hasNext(); ) {
			IInstallableUnit iu = (IInstallableUnit) iter.next();
			if( iu.getVersion().compareTo( v ) < 0 ) {
				return true;
			}
		}
		
		return false;
	}

	// Registers a new p2 profile for the blueprint. Missing branding or an existing profile throws
	// IllegalStateException. The properties hold install and cache folders, environments, locale,
	// naming data, the owning user and blueprint and the starting version. If the default id is
	// taken a numeric suffix is added: with <default> and <default>-1 registered, <default>-2 is
	// used.
	private IProfile createProfile(LauncherUser user, ClientBlueprint blueprint,
			File installLocation, File cacheLocation, String installerId,
			PropertyScope propertyScope) throws ProvisionException {

		ClientBlueprintBranding branding = blueprint.getBranding();
		if( branding == null ) {
			throw new IllegalStateException(MessageFormat.format("Unable to find branding for blueprint {0}", blueprint.getPrimaryID()));
		}
		if( blueprint.isInstalled() ) {
			throw new IllegalStateException(MessageFormat.format("Profile for blueprint {0} already exists.", branding.getTitle()));
		}

		Map props = new HashMap();
		props.put( IProfile.PROP_INSTALL_FOLDER, installLocation.getAbsolutePath() );
		// The blueprint's own target environment wins; otherwise the running platform's os, ws and
		// arch are used.
		props.put( IProfile.PROP_ENVIRONMENTS, getDefaultEnvironments( blueprint) );
		props.put( IProfile.PROP_NL, getDefaultNL() );
		props.put( IProfile.PROP_INSTALL_FEATURES, "true" );
		props.put( IProfile.PROP_CACHE, cacheLocation.getAbsolutePath() );
		File p2CacheLocation = PulseClientPaths.getInstance().getSharedCacheDirectory();
		if( p2CacheLocation != null ) {
			props.put( IProfile.PROP_SHARED_CACHE, p2CacheLocation.getAbsolutePath() );
		}
		props.put( IProfile.PROP_NAME, branding.getTitle() );
		props.put( IProfile.PROP_ROAMING, "false" );
		props.put( IProfile.PROP_DESCRIPTION, branding.getDescription() );
		props.put( "pulse.profile", "true" );
		props.put( "pulse.userid", String.valueOf( user.getId() ) );
		props.put( "pulse.blueprintid", blueprint.getPrimaryID() );
		props.put( "pulse.initialversion", blueprint.getOmniVersion().toString() );
		props.put( "pulse.version", blueprint.getOmniVersion().toString() );
		props.put( "pulse.productname", branding.getInstallDirectoryName() );
		// The branded product id is recorded only when non-empty, and the branded installer id
		// only when the scope is an installer scope.
		if( installerId != null && installerId.length() > 0 ) {
			props.put( "com.privavik.pulse.client.branding.product", installerId );
		}
		if( propertyScope instanceof InstallerScope ) {
			props.put( "com.privavik.pulse.installer.branded.installer.id", ((InstallerScope) propertyScope).getBrandedInstallerId() );
		}
		IProfileRegistry registry = P2Provider.service(IProfileRegistry.class);
		String defaultProfileID = getDefaultProfileID( user, blueprint );
		String uniqueID = defaultProfileID;
		IProfile profile = registry.getProfile( uniqueID );
		// check if the profile id already in use and generate alternate id
		int suffix = 0;
		while (profile != null) {
		    suffix++;
		    uniqueID = defaultProfileID + "-" + suffix;
		    profile = registry.getProfile( uniqueID );
		}
		return registry.addProfile( uniqueID, props );
	}

	/**
	 * Obtain the URI for p2 data
	 */
	private URI getP2DataArea(IProfile profile) {
		// The p2 data area is the agent's root location, whatever profile is passed.
		IAgentLocation agentLocation = (IAgentLocation)P2Provider.getAgent().getService( IAgentLocation.SERVICE_NAME );
		return agentLocation.getRootLocation();
	}

	// Adds every repository the blueprint needs to the artifact and metadata managers when they do
	// not know it yet, so later loads by URI find them registered.
	private static void registerRequiredURLs(IClientBlueprintMeta blueprint, IProgressMonitor monitor) throws CoreException {
		SortedSet result = blueprint.getMergedRequirements(true);
		ClientCatalog cat = ClientCatalogServices.getCatalogForBlueprint( blueprint );
		URI[] metadataRepositories = getMetadataRepositories( result, cat );
		URI[] artifactRepositories = getArtifactRepositories( result, cat );

		IArtifactRepositoryManager arm = P2Provider.service( IArtifactRepositoryManager.class );
		for( URI repository : artifactRepositories ) {
			if( !arm.contains( repository ) ) {
				arm.addRepository( repository );
			}
		}
		
		IMetadataRepositoryManager mrm = P2Provider.service( IMetadataRepositoryManager.class );
		for( URI repository : metadataRepositories ) {
			if( !mrm.contains( repository ) ) {
				mrm.addRepository( repository );
			}
		}
	}
	
	// Builds a provisioning context from the blueprint's merged requirements and catalog, with
	// metadata and artifact repository URIs set and all of them registered with the managers. The
	// environment info is loaded as a side effect so later environment and locale lookups can use
	// it.
	public static ProvisioningContext getProvisioningContext(LauncherUser user, IClientBlueprintMeta blueprint, IProgressMonitor monitor) throws CoreException {
		SortedSet result = blueprint.getMergedRequirements(true);
		ClientCatalog cat = ClientCatalogServices.getCatalogForBlueprint( blueprint );

		ProvisioningContext context = new ProvisioningContext( P2Provider.getAgent() );
		
		URI[] metadataRepositories = getMetadataRepositories( result, cat );
		context.setMetadataRepositories( metadataRepositories );
		registerRequiredURLs(blueprint, monitor);
		URI[] artifactRepositories = getArtifactRepositories( result, cat );
		context.setArtifactRepositories( artifactRepositories );
		
		if( info == null ) {
			getEnvironmentInfo();
		}
		return context;
	}

	// Opens a launcher ini with the charset named by its marker line, the same way
	// updateLauncherIniSettings does: ISO-8859-1 for #ansi, UTF-8 for #utf8, else the platform
	// default. The caller must close the reader.
	private BufferedReader openWithCorrectEncoding(File file)
			throws FileNotFoundException, IOException,
			UnsupportedEncodingException {
		BufferedInputStream input = new BufferedInputStream( new FileInputStream( file ) );
		String encoding = null;
		input.mark( 100 );
		byte marker[] = new byte[5];
		int read = input.read( marker );
		input.reset();
		// an empty file has no encoding marker
		if( read < 0 ) {
			read = 0;
		}
		if( "#ansi".equals( new String( marker, 0, read, "ISO-8859-1" ) ) ) {
			encoding = "ISO-8859-1";
		} else if( "#utf8".equals( new String( marker, 0, read, "UTF-8" ) ) ) {
			encoding = "UTF-8";
		}
		BufferedReader reader;
		if( encoding == null ) {
			reader = new BufferedReader( new InputStreamReader( input ) );
		} else {
			reader = new BufferedReader(new InputStreamReader( input, encoding ));
		}
		return reader;
	}

	// Every trimmed line after the first -vmargs is kept as a VM argument, blank ones included;
	// -vm is recorded only when it appears before -vmargs. Read errors are logged, and whatever
	// was read up to then is returned.
	private IniContents readVMArgs(File eclipseIniFile) {
		IniContents contents = new IniContents();
		try {
			if (eclipseIniFile.exists()) {
				BufferedReader reader = openWithCorrectEncoding(eclipseIniFile);
				try {
					String s;
					boolean inVMArgs = false;
					while ((s = reader.readLine()) != null) {
						// read lines from eclipse.ini file
						s = s.trim();
						if (inVMArgs) {
							contents.vmArgs.add(s);
						} else {
							if ("-vm".equals(s)) {
								contents.hasVm = true;
							}
							if (s.equals("-vmargs")) {
								inVMArgs = true;
							}
						}
					}
				} finally {
					reader.close();
				}
			}
		} catch (IOException e) {
			Logger.getLogger(getClass().getName()).log(
					Level.WARNING,
					"Could not read " + eclipseIniFile.getAbsolutePath()
							+ " or determine its proper encoding in order to put VM args on the command line", e);
		}
		return contents;
	}

	public IStatus launch(LauncherProvisioningPlan plan,
			ILaunchProgressMonitor iMonitor,
			boolean isClean,
			ProvisioningCustomizationEvent customizationEvent) {

		// A customizer can cancel the launch; this returns OK without starting anything.
		if( customizationEvent != null && customizationEvent.isBypassLaunchRequested() )
			return Status.OK_STATUS; // the customizer asked to bypass the launch

		SubMonitor monitor = SubMonitor.convert( iMonitor );
		// Three work units: one for finding the executable name, one for the JRE search and one
		// left for the exec.
		monitor.beginTask( "Launching", 3 );
		try {
			String eclipseExecutable = getExecutableName( plan,monitor.newChild( 1 ) );
			File eclipseExecutableDir = plan.getInstallDir();
			File eclipseExecutablePathname = new File( eclipseExecutableDir, eclipseExecutable );

			if ( !eclipseExecutablePathname.exists() ) {
			    // The error lists the directory's contents with file sizes, for example /apps/ide
			    // eclipse.ini(512), plugins(dir).
			    String details = getFilesForDirectory( eclipseExecutablePathname.getParentFile() );
			    return new Status(IStatus.ERROR, "com.privavik.pulse2.client.common.exec", "The Eclipse executable [" + eclipseExecutablePathname.getName() + "] can not be found: " + details );
			}

			List args = new ArrayList();
			args.add( eclipseExecutablePathname.getAbsolutePath() );
			
			if( isClean ) {
				args.add( "-clean" );
			}

			if ((customizationEvent != null) && (customizationEvent.getCommandLineArguments() != null)) {
				for (String arg : customizationEvent.getCommandLineArguments()) {
					args.add( arg );
				}
			}

			// see if the launcher's .ini file has a pre-configured VM and VM args
			String eclipseIniFileName = (String) args.get( 0 );
			// The ini sits next to the executable with .exe removed: C:\ide\eclipse.exe gives
			// C:\ide\eclipse.ini and /apps/ide/eclipse gives /apps/ide/eclipse.ini.
			if (eclipseIniFileName.endsWith(".exe")) {
				eclipseIniFileName = eclipseIniFileName.substring(0, eclipseIniFileName.length() - 4);
			} 
			eclipseIniFileName += ".ini";
			File eclipseIniFile = new File(eclipseIniFileName);
			IniContents ini;
			if (eclipseIniFile.exists()) {
				ini = readVMArgs(eclipseIniFile);
			} else {
				ini = new IniContents();
			}

			String requiredArch = getArch(plan.getBlueprint().getProfile());
			// Any mismatch between the profile's osgi.arch and the running platform's arch sets
			// this flag; a JRE is then searched only when the launcher ini names no -vm of its
			// own.
			boolean launch32b = ! Platform.getOSArch().equals( requiredArch );
			// check if we can launch it or an architecture change is needed
			if ((launch32b) && (!ini.hasVm)) {
	
				// use the most recent system JRE that matches the required architecture
				SortedSet availableSystemJREs = PlatformServices.getInstance().getAvailableSystemJREs(monitor.newChild(1));
				if (availableSystemJREs != null) {
					
					// filter by architecture
					SortedSet copy = new TreeSet( availableSystemJREs );
					// JREs of other architectures are removed from a sorted copy, and the last
					// element left is passed with -vm; if none match, no -vm is added and the
					// launcher picks its own VM.
					JREDescription.JREArchitecture lookingFor = JREDescription.JREArchitecture.fromOSGiString( requiredArch );
					for (Iterator it = copy.iterator(); it.hasNext();) {
						JREDescription description = (JREDescription) it.next();
			
						JREDescription.JREArchitecture architecture = description.getArchitecture();
						if (architecture != lookingFor) {
							it.remove();
						}
					}
					
					if( !copy.isEmpty() ) {
						JREDescription lastJRE = (JREDescription) copy.last();
			
						args.add("-vm");
						args.add(lastJRE.getJavaNative().getAbsolutePath());
					}
				}
			}

			// this is the value format
			String nameValueFormatString = "-D" + "{0}" + "={1}"; 
			
			// pass-thru-key-value pairs that is needed to be forwarded to the new
			// process
			boolean isVMArgs = false;
			// If the pass-through service id is set in this JVM, it is forwarded as
			// -D<key>=<value>; the -vmargs marker is added before the first such argument.
			String keyValuePairsExportKey = "com.privavik.pulse.client.pass.thru.service.id";
			String keyValuePairsProvider = System.getProperty( keyValuePairsExportKey );
			if (keyValuePairsProvider != null && (keyValuePairsProvider = keyValuePairsProvider.trim()).length() > 0) {
				if (!isVMArgs) {
					args.add( "-vmargs" );
					isVMArgs = true;
				}
				// format name-value pair	
				keyValuePairsExportKey = MessageFormat.format( nameValueFormatString, 
						keyValuePairsExportKey, keyValuePairsProvider );
				args.add( keyValuePairsExportKey );
			}

			// this property lists the names of the system properties of the current
			// instance that are exported into the new launched instance
			keyValuePairsExportKey = "com.privavik.pulse.client.pass.thru.system.properties";
			// This property names other system properties to forward; it is forwarded itself and
			// so is each named property with a non-blank value, for example a, b with a=1 and b
			// unset gives -D<key>=a, b and -Da=1.
			String exportedKeys = System.getProperty( keyValuePairsExportKey );
			if (exportedKeys != null && (exportedKeys = exportedKeys.trim()).length() > 0) {
			    if (!isVMArgs) {
					args.add( "-vmargs" );
					isVMArgs = true;
				}
			    // format name-value pair	
				keyValuePairsExportKey = MessageFormat.format( nameValueFormatString, 
						keyValuePairsExportKey, exportedKeys );
				args.add( keyValuePairsExportKey );

			    String[] exportedKeyNames = exportedKeys.split( "\\," );
			    for (String name : exportedKeyNames) {
			    	name = name.trim();
			    	String value = System.getProperty( name );
			    	if (value != null && (value = value.trim()).length() > 0) {
			    		// format name-value pair	
			    		String nameAndValue = MessageFormat.format( nameValueFormatString, 
			    				name, value );
			    		args.add( nameAndValue  );			    		
			    	}
			    }
			}

			// Customizer VM arguments follow the forwarded properties, after a -vmargs marker if
			// none was added yet.
			if( customizationEvent != null && customizationEvent.getVMArguments() != null && !customizationEvent.getVMArguments().isEmpty() ) {
				if (!isVMArgs) {
					args.add( "-vmargs" );
					isVMArgs = true;
				}
				for( String add : customizationEvent.getVMArguments() ) {
					args.add( add );
				}
			}

			// When this launch opened a -vmargs block, the ini's own VM arguments are appended
			// after it so they still reach the JVM together with the ones added here.
			if( isVMArgs ) {
				args.addAll( ini.vmArgs );
			}

			// The product is started in its install directory; OK means the exec call returned,
			// not that the product is running.
			PlatformServices.getInstance().exec( plan.getInstallDir(), args );
			return Status.OK_STATUS;
		} catch (IOException ioe) {
			return new Status( IStatus.ERROR, "com.privavik.pulse2.client.common.exec", "Error launching Eclipse", ioe );
		} finally {
			monitor.done();
		}
	}

	// Reads osgi.arch from the profile's environments, for example
	// osgi.os=linux,osgi.ws=gtk,osgi.arch=x86_64 gives x86_64. Every comma-separated entry must
	// contain '='; the property itself must be set.
	private String getArch(IProfile profile) {
		String properties = profile.getProperty( IProfile.PROP_ENVIRONMENTS );
		Map bindings = new HashMap();
		for (String binding : properties.split( "," )) {
			int ix = binding.indexOf( '=' );
			bindings.put( binding.substring( 0, ix ), binding.substring( ix + 1 ) );
		}
		return (String) bindings.get( "osgi.arch" );
	}

	private String getExecutableName( LauncherProvisioningPlan plan, IProgressMonitor monitor) {
		IProfile profile = plan.getBlueprint().getProfile();
		return P2LauncherServices.getDefault().getExecutableFilename( profile, monitor );
	}
	
	// Describes a directory for error messages: its path plus does not exist, has no files, or
	// each entry's name followed by its byte size or (dir), separated by commas.
	private String getFilesForDirectory( File dir ) {
    	StringBuffer result = new StringBuffer( dir.getAbsolutePath() );
    	if ( !dir.exists() ) {
    		result.append( " does not exist" );
    		return result.toString();
    	}
	    File[] files = dir.listFiles();
	    if ( files == null || files.length == 0 ) {
	    	result.append( " has no files" );
	    }
	    else {
			for ( int j = 0; j < files.length; j++ ) {
				if ( j > 0 )
					result.append( ", " );
				result.append( files[j].getName() );
				if ( files[j].isFile() )
					result.append("(" + files[j].length() + ")");
				else
					result.append("(dir)");
			}
	    }
	    return result.toString();
	}
	
	// Applies an update plan to the blueprint's installed profile. A profile lock is taken first
	// and must be the only one, so no other process is using the install; otherwise an error
	// status with a localized reason is returned. The plan is reparented to the profile and run;
	// then the blueprint is marked applied, configuration and shortcuts are refreshed, metadata is
	// written and drop-ins are flagged for rescan. The lock is released in the finally block on
	// every path.
	public IStatus update( LauncherUser user, LauncherProvisioningPlan launchPlan, ILaunchProgressMonitor monitor, PropertyScope propertyScope, boolean isRefresh ) throws CoreException, ProvisioningPlanningException  {

		IProvisioningPlan plan = launchPlan.getDetails();
		dumpOperations( (ProvisioningPlan)plan );
		IProfile profile = launchPlan.getBlueprint().getProfile();
		
		// take the profile lock
		ProfileLock lock;
		try {
			lock = ProfileLock.getProfileLock( new File( profile.getProperty( IProfile.PROP_INSTALL_FOLDER ) ), 2 );
		} catch (LockFailedException e1) {
			return new Status( IStatus.ERROR, "com.privavik.pulse2.client.common.exec", 0, "Unable to obtain profile lock", e1 );
		}
		try {
			OnlyLockResult onlyRes = lock.verifyOnlyLock();
			if ( !onlyRes.isOK() ) {
				String panageReason = OnlyLockResultLocalizer.localize( onlyRes );
				return new Status( IStatus.ERROR, "com.privavik.pulse2.client.common.exec", 0, "Update could not be completed for " + launchPlan.getBlueprint().getBranding().getTitle() + ".  " + panageReason + "  Please shut down other processes using this profile or perform the update from the other process.", null );
			}
		
			P2Accessor.ProvisioningPlan_reparentToProfile( plan, profile );
			// Adds installer-version property operands when a one-meta IU is installed and its
			// version properties differ from the profile's current ones.
			updatePlanForOneMetaPropertyUpdatesIfNeeded( plan );
			
			IEngine engine = P2Provider.service( IEngine.class );
			IStatus result = engine.perform( 
					plan, 
					new PulseDefaultPhaseSet( extractArtifactIDsToNotValidate( propertyScope ), fullValidate, new Phase[] {new PulsePostConfigure( 5, launchPlan.getBlueprintMetaBeingApplied(), this )} ),
					monitor
			);
			
			// As in install, only ERROR records the failed metric; CANCEL just throws, and unlike
			// install no profile is removed here.
			if( result.matches( IStatus.ERROR | IStatus.CANCEL ) ) {
				if( result.matches( IStatus.ERROR ) ) {
					trackMetric( launchPlan.getBlueprint(), isInExplorer() ? BlueprintUsageLog.Metric.EXPLORER_UPGRADE_FAILED : BlueprintUsageLog.Metric.SAWC_UPGRADE_FAILED ); 
				}
				throw new CoreException( result );
			}
			
			if( isInExplorer() ) {
				launchPlan.getBlueprint().logToAudit( "Pulse Explorer updated blueprint" );
			} else {
				launchPlan.getBlueprint().logToAudit( "Software and Workspace Center updated blueprint" );
			}
			// mark applied even on warning. 
			IClientBlueprintMeta blueprint = launchPlan.getBlueprintMetaBeingApplied();
			// isRefresh is perform's force flag and is passed on to markApplied unchanged.
			result = launchPlan.getBlueprint().markApplied( blueprint, profile, null, isRefresh );
			trackMetric( launchPlan.getBlueprint(), isInExplorer() ? BlueprintUsageLog.Metric.EXPLORER_UPGRADE_COMPLETE : BlueprintUsageLog.Metric.SAWC_UPGRADE_COMPLETE );
			if( result.matches( IStatus.ERROR | IStatus.CANCEL ) ) {
				throw new CoreException( result );
			}
			
			ClientBlueprint bp = launchPlan.getBlueprint();

			postProcessProfileAfterChanges( bp, profile );

			// the result is unused; the call is made for its side effects
			String bpPrimaryId = bp.getPrimaryID();
			if( bpPrimaryId.startsWith( "rb-" ) ) {
				DelegatingPropertyService.getInstance().getPropertyNames( bp.getPropertyScope() );
			}

			// sync shortcuts
			IProfile mainProfile = bp.getProfile();
			// An uninstall shortcut that already has a target for this blueprint is kept;
			// otherwise the plan decides whether one is needed.
			boolean installUninstallShortcut = (ShortcutServices.getDefault().getUninstallerTarget(bpPrimaryId) != null) ? true : launchPlan.requiresUninstallShortcut();
			P2BridgeShortcuts.syncShortcuts( launchPlan, mainProfile, installUninstallShortcut, propertyScope );
			
			persistInstalledProfileMetadata( launchPlan, mainProfile );
			// Writes the drop-ins refresh flag so content in the drop-ins folder is reconciled
			// against the updated profile.
			resetDropinsTimestamps( mainProfile );

			return result;
		} finally {
			// release the profile lock
			lock.release();
		}
	}

	// Finds the first IU operand whose new IU has the one-meta id prefix and adds property
	// operands for the public and internal installer versions when they differ from the profile's.
	// For example an IU internal version 7.1 over a profile value 7.0 adds a property operand from
	// 7.0 to 7.1. The plan's operand list is replaced and the search stops at that first match.
	private void updatePlanForOneMetaPropertyUpdatesIfNeeded(IProvisioningPlan plan) {
		Operand[] operands = P2Accessor.ProvisioningPlan_getOperands(plan);
		for (Operand operand : operands) {
			if (operand instanceof InstallableUnitOperand) {
				InstallableUnitOperand iuOperand = (InstallableUnitOperand) operand;
				IInstallableUnit iu = iuOperand.second();
				if (iu != null) {
					if (iu.getId().startsWith("pulse.onemeta.")) {
						ArrayList<Operand> list = new ArrayList<Operand>(Arrays.asList(operands));
						addPropertyIfNeeded(list, iu, plan.getProfile(), "com.privavik.pulse.installer.version.public");
						addPropertyIfNeeded(list, iu, plan.getProfile(),
								"com.privavik.pulse.installer.version.internal");
						P2Accessor.ProvisioningPlan_setOperands(plan, list);
						return;
					}
				}
			}
		}
	}

	// No operand is added when the IU lacks the property or its value equals the profile's; a null
	// profile is treated as having no old value.
	private void addPropertyIfNeeded(List<Operand> operands, IInstallableUnit iu, IProfile profile, String key) {
		String newval = iu.getProperty(key);
		String oldval = null;
		if (profile != null) {
			oldval = profile.getProperty(key);
		}
		if (newval != null && !newval.equals(oldval)) {
			operands.add(new PropertyOperand(key, oldval, newval));
		}
	}

	// True only while the explorer bundle is installed and ACTIVE; a resolved but stopped bundle
	// counts as false and selects the legacy metrics and audit texts.
	private boolean isInExplorer() {
		Bundle explorer = Platform.getBundle("com.privavik.pulse2.tools.explorer.ui");
		if (explorer != null && explorer.getState() == Bundle.ACTIVE) {
			return true;
		} else {
			return false;
		}
	}

	// Flags the profile for a drop-ins rescan. The profile is fetched again from the registry by
	// id, which must still know it. Without the drop-ins reconciler IU nothing is written.
	// Otherwise configuration/.refresh-dropins is overwritten with the current date text; a write
	// error is only logged as a warning.
	public void resetDropinsTimestamps(IProfile profile) {
		Logger log = Logger.getLogger("com.privavik.pulse2.client.common.exec");
		IProfileRegistry profileRegistry = P2Provider.service(IProfileRegistry.class);
		IProfile profileProfile = profileRegistry.getProfile(profile.getProfileId());

		IQueryResult<IInstallableUnit> result = profileProfile.query(
				QueryUtil.createIUQuery("org.eclipse.equinox.p2.reconciler.dropins"), new NullProgressMonitor());
		if (result.isEmpty()) {
			log.log(Level.INFO, "Bypassing flag to indicate drop-ins refresh; no drop-ins bundle in profile");
			return;
		}

		log.log(Level.INFO, "Setting flag to indicate drop-ins refresh; found drop-ins bundle in profile");
		try {
			String location = profileProfile.getProperty(IProfile.PROP_INSTALL_FOLDER);
			File ddFile = new File(location, "configuration/.refresh-dropins");
			FileOutputStream fos = new FileOutputStream(ddFile);
			try {
				Date d = new Date();
				String str = d.toString();

				fos.write(str.getBytes());
				fos.close();
			} finally {
				fos.close();
			}
		} catch (IOException e) {
			log.log(Level.WARNING, "Could not set refresh flag for drop-ins in the profile", e);
		}
	}

	// Logs the plan's operands at INFO, sorted by their text; operands with identical text
	// collapse into one line and the count shows distinct texts, so two equal operands are
	// reported as one.
	private void dumpOperations(ProvisioningPlan plan) {
		Logger log = Logger.getLogger("com.privavik.pulse2.client.common.exec");
		Set<String> tmp = new TreeSet<String>();
		for (Operand o : plan.getOperands()) {
			tmp.add(o.toString());
		}
		StringBuffer msg = new StringBuffer("The following operands are to be performed: (");
		msg.append(tmp.size()).append(" operands)");
		for (String item : tmp) {
			msg.append('\n');
			msg.append(item);
		}

		log.log(Level.INFO, msg.toString());
	}

	public boolean isInstalled(ClientBlueprint blueprint) {
		IProfile profile = lookupProfile(blueprint);
		if (profile != null) {
			return true;
		} else {
			return false;
		}
	}

	// Collects metadata repository URIs from update-site requirements flagged as metadata and from
	// the catalog entries of required software. Each URI is normalized and deduplicated before
	// hostname replacement, so spellings that normalize alike give one entry. A replacement
	// failure is logged and that URI is left out but stays marked as processed. Software found in
	// neither the resolve cache nor the catalog is skipped without a message.
	public static URI[] getMetadataRepositories(Set<ClientBlueprintRequirement> requirements, ClientCatalog catalog) {
		List<URI> repositories = new ArrayList<URI>();
		Set<URI> processed = new HashSet<URI>();
		for (ClientBlueprintRequirement req : requirements) {
			if (req instanceof ClientBlueprintUpdateSite) {
				ClientBlueprintUpdateSite updateSite = (ClientBlueprintUpdateSite) req;
				if (updateSite.isMetadata()) {
					URI uri = updateSite.getUpdateSiteURI();
					uri = PulseURIUtil.normalize(uri);
					try {
						if (!processed.contains(uri)) {
							processed.add(uri);
							repositories.add(HostnameReplacementServices.replaceHostnameIfNeeded(uri));
						}
					} catch (Throwable e) {
						Logger.getLogger(P2Bridge.class.getName()).log(Level.WARNING,
								"Unable to process metadata " + URIUtil.toUnencodedString(uri), e);
					}
				}
			}
			if (req instanceof ClientBlueprintRequiredSoftware) {
				ClientBlueprintRequiredSoftware software = (ClientBlueprintRequiredSoftware) req;
				ClientCatalogSoftware catalogSoftware = software.retrieveSoftwareFromResolve();
				if (catalogSoftware == null) {
					if (catalog != null) {
						catalogSoftware = catalog.getSoftwareByID(software.getCatalogSoftwareID());
					}
				}
				if (catalogSoftware == null)
					continue;
				// save it for quick retrieval later
				software.markSoftwareInResolve(catalogSoftware);
				for (URI all : catalogSoftware.getUpdateSiteURIs()) {
					all = PulseURIUtil.normalize(all);
					if (processed.contains(all))
						continue;
					processed.add(all);
					try {
						repositories.add(HostnameReplacementServices.replaceHostnameIfNeeded(all));
					} catch (Throwable e) {
						Logger.getLogger(P2Bridge.class.getName()).log(Level.WARNING,
								"Unable to process metadata " + all, e);
					}
				}
			}
		}

		return repositories.toArray(new URI[repositories.size()]);
	}

	// Same gathering as getMetadataRepositories but for update sites flagged as artifact sites. In
	// addition, when the launcher base directory holds an artifacts.xml, that directory is
	// appended as a local artifact repository, without deduplication or hostname replacement.
	public static URI[] getArtifactRepositories(Set<ClientBlueprintRequirement> requirements, ClientCatalog catalog) {
		List<URI> repositories = new ArrayList<URI>();
		Set<URI> processed = new HashSet<URI>();
		for (ClientBlueprintRequirement req : requirements) {
			if (req instanceof ClientBlueprintUpdateSite) {
				ClientBlueprintUpdateSite updateSite = (ClientBlueprintUpdateSite) req;
				if (updateSite.isArtifacts()) {
					URI uri = updateSite.getUpdateSiteURI();
					uri = PulseURIUtil.normalize(uri);
					try {
						if (!processed.contains(uri)) {
							processed.add(uri);
							repositories.add(HostnameReplacementServices.replaceHostnameIfNeeded(uri));
						}
					} catch (Throwable e) {
						Logger.getLogger(P2Bridge.class.getName()).log(Level.WARNING,
								"Unable to process metadata " + URIUtil.toUnencodedString(uri), e);
					}
				}
			}
			if (req instanceof ClientBlueprintRequiredSoftware) {
				ClientBlueprintRequiredSoftware software = (ClientBlueprintRequiredSoftware) req;
				ClientCatalogSoftware catalogSoftware = software.retrieveSoftwareFromResolve();
				if (catalogSoftware == null && catalog != null)
					catalogSoftware = catalog.getSoftwareByID(software.getCatalogSoftwareID());
				if (catalogSoftware == null)
					continue;
				// save it for quick retrieval later
				software.markSoftwareInResolve(catalogSoftware);
				for (URI all : catalogSoftware.getUpdateSiteURIs()) {
					all = PulseURIUtil.normalize(all);
					if (processed.contains(all))
						continue;
					processed.add(all);
					try {
						repositories.add(HostnameReplacementServices.replaceHostnameIfNeeded(all));
					} catch (Throwable e) {
						Logger.getLogger(P2Bridge.class.getName()).log(Level.WARNING,
								"Unable to process metadata " + all, e);
					}
				}
			}
		}

		// also use the launcher base directory when it holds an artifact repository
		boolean auto = false;
		if (new File(PulseClientPaths.getInstance().getActualLauncherBaseDirectory(), "artifacts.xml").exists()) {
			repositories.add(
					PulseURIUtil.normalize(PulseClientPaths.getInstance().getActualLauncherBaseDirectory().toURI()));
			auto = true;
			if (!auto) {
				Logger.getLogger(P2Bridge.class.getName()).log(Level.INFO,
						"Unable to detect the explorer's cache directory; skipping download optimization");
			}
		}

		return repositories.toArray(new URI[repositories.size()]);
	}

	// The catalog is loaded only for blueprints with a realm id above zero; otherwise null is
	// passed on, so every software requirement must already carry its resolved catalog entry.
	public static IRequirement[] getRequiredCapabilities(IClientBlueprintMeta metadata) throws CoreException {
		ClientCatalog catalog = null;
		if (metadata.getRealmID() > 0) {
			catalog = ClientCatalogServices.getCatalogForBlueprint(metadata);
		}
		return getRequiredCapabilities(metadata, catalog);
	}

	// Merges the requirements of every requirement object into one set, so equal p2 requirements
	// from different sources appear once in the returned array.
	public static IRequirement[] getRequiredCapabilities(IClientBlueprintMeta metadata, ClientCatalog catalog) {
		Set<ClientBlueprintRequirement> mergedRequirements = metadata.getMergedRequirements(false);
		Set<IRequirement> reqcaps = new HashSet<>();
		for (ClientBlueprintRequirement blueprintreq : mergedRequirements) {
			getRequiredCapabilities(blueprintreq, metadata, reqcaps, catalog);
		}
		return reqcaps.toArray(new IRequirement[reqcaps.size()]);
	}

	// Adds the p2 requirements for one blueprint requirement. A capability maps one to one.
	// Required software adds every capability of its catalog entry and throws
	// IllegalStateException when the entry is missing. Related software adds only the optional
	// capability named by its namespace and name, or nothing when the entry has no such
	// capability. Touchpoint data adds an exact requirement on the generated configuration IU.
	public static void getRequiredCapabilities(ClientBlueprintRequirement requirement, IClientBlueprintMeta metadata,
			Set<IRequirement> reqcaps, ClientCatalog catalog) {
		if (requirement instanceof ClientBlueprintRequiredCapability) {
			ClientBlueprintRequiredCapability capability = (ClientBlueprintRequiredCapability) requirement;
			reqcaps.add(MetadataFactory.createRequirement(capability.getNamespace(), capability.getName(),
					capability.getOmniRange(), capability.getFilter(), capability.isOptional(), capability.isMultiple(),
					true));
		}
		if (requirement instanceof ClientBlueprintRequiredSoftware) {
			ClientBlueprintRequiredSoftware software = (ClientBlueprintRequiredSoftware) requirement;
			ClientCatalogSoftware catalogSoftware = software.retrieveSoftwareFromResolve();
			// Without a cached entry the catalog must be non-null here, or the lookup throws
			// NullPointerException.
			if (catalogSoftware == null)
				catalogSoftware = catalog.getSoftwareByID(software.getCatalogSoftwareID());
			if (catalogSoftware == null)
				throw new IllegalStateException("Required software could not be found in the catalog: "
						+ software.getCatalogSoftwareID() + "_" + software.getOmniRange());
			// save it for quick retrieval later
			software.markSoftwareInResolve(catalogSoftware);
			Set<ClientCatalogSoftwareRequiredCapability> requiredCapabilities = catalogSoftware
					.getRequiredCapabilities();
			for (ClientCatalogSoftwareRequiredCapability capability : requiredCapabilities) {
				reqcaps.add(MetadataFactory.createRequirement(capability.getNamespace(), capability.getName(),
						capability.getOmniRange(), capability.getFilter(), capability.isOptional(),
						capability.isMultiple(), true));
			}
		}
		if (requirement instanceof ClientBlueprintRelatedSoftware) {
			ClientBlueprintRelatedSoftware software = (ClientBlueprintRelatedSoftware) requirement;
			ClientCatalogSoftware catalogSoftware = software.retrieveSoftwareFromResolve();
			if (catalogSoftware == null) {
				catalogSoftware = catalog.getSoftwareByID(software.getCatalogSoftwareID());
			}
			if (catalogSoftware == null) {
				throw new IllegalStateException(
						"Required software could not be found in the catalog: " + software.getCatalogSoftwareID());
			}
			// save it for quick retrieval later
			software.markSoftwareInResolve(catalogSoftware);
			ClientCatalogSoftwareRequiredCapability capability = catalogSoftware
					.getOptionalCapability(software.getNamespace(), software.getName());
			if (capability != null) {
				reqcaps.add(MetadataFactory.createRequirement(capability.getNamespace(), capability.getName(),
						capability.getOmniRange(), capability.getFilter(), capability.isOptional(),
						capability.isMultiple(), true));
			}
		}
		if (requirement instanceof ClientBlueprintTouchpointData) {
			ClientBlueprintTouchpointData touchpointData = (ClientBlueprintTouchpointData) requirement;

			// The id matches the one createTouchpointIUs gives the generated IU: primary id bp-12,
			// type eclipse and blueprint version 3.0.0 give config.bp-12.eclipse in range
			// [3.0.0,3.0.0].
			String id = "config." + metadata.getPrimaryID() + "." + touchpointData.getTouchpointType();
			reqcaps.add(MetadataFactory.createRequirement("org.eclipse.equinox.p2.iu", id,
					new VersionRange(metadata.getOmniVersion(), true, metadata.getOmniVersion(), true), null, false,
					false));
		}
	}

	public IInstallableUnit[] getIUs(LauncherUser user, IClientBlueprintMeta meta, IProgressMonitor monitor,
			boolean markAsSingleton, ProvisioningContext context, IProfile lockedProfile) throws CoreException {
		ClientCatalog catalog = null;
		if (meta.getRealmID() > 0) {
			catalog = ClientCatalogServices.getCatalogForBlueprint(meta);
		}
		return getIUs(user, meta, monitor, markAsSingleton, context, lockedProfile, catalog);
	}

	// Builds the blueprint's policy IUs: first a root IU named after the default profile id that
	// requires every blueprint capability, then one configuration IU per touchpoint-data
	// requirement. Callers read index zero as the root. The list replaces the context's extra IUs,
	// so the planner can resolve against IUs that exist in no repository.
	public IInstallableUnit[] getIUs(LauncherUser user, IClientBlueprintMeta meta, IProgressMonitor monitor,
			boolean markAsSingleton, ProvisioningContext context, IProfile lockedProfile, ClientCatalog catalog) {
		List<IInstallableUnit> ius = new ArrayList<IInstallableUnit>();

		// create profile IU
		String profileID = getDefaultProfileID(user, meta);
		ArrayList<IRequirement> reqs = new ArrayList<IRequirement>(
				Arrays.asList(getRequiredCapabilities(meta, catalog)));
		// The display name follows the pattern {0} (Profile), for example title Java Dev gives
		// Java Dev (Profile); the IU is always created as a singleton, and markAsSingleton reaches
		// createIU's last parameter.
		ius.add(createIU(profileID, MessageFormat.format("{0} (Profile)", meta.getBranding().getTitle()),
				meta.getOmniVersion(), null, reqs, null, new HashMap<String, String>(), ITouchpointType.NONE, null,
				true, markAsSingleton));

		createTouchpointIUs(meta, meta.getOmniVersion(), ius);

		context.setExtraInstallableUnits(ius);
		return ius.toArray(new IInstallableUnit[ius.size()]);
	}

	// Generates one configuration IU per touchpoint-data requirement, identified as
	// config.<primary id>.<touchpoint type> at the blueprint version. Each IU provides its own id,
	// is a singleton, is flagged as generated metadata and carries one touchpoint data map from
	// phase name to actions.
	private void createTouchpointIUs(IClientBlueprintMeta metadata, Version version, List<IInstallableUnit> ius) {
		// create the blueprint's touchpoint data
		SortedSet<ClientBlueprintRequirement> reqs = metadata.getMergedRequirements(false);
		for (ClientBlueprintRequirement req : reqs) {
			if (req instanceof ClientBlueprintTouchpointData) {
				ClientBlueprintTouchpointData touchpointData = (ClientBlueprintTouchpointData) req;

				String id = "config." + metadata.getPrimaryID() + "." + touchpointData.getTouchpointType();

				InstallableUnitDescription desc = new MetadataFactory.InstallableUnitDescription();
				desc.setId(id);

				// mark the IUs generated here
				desc.setProperty(IInstallableUnit.PROP_NAME, "Configuration Metadata");
				desc.setProperty("com.privavik.pulse2.generated.meta", "true");

				desc.setVersion(version);
				// The touchpoint type is the requirement's own type at version 1.0.0, so a type of
				// eclipse selects the eclipse touchpoint for these actions.
				desc.setTouchpointType(MetadataFactory.createTouchpointType(touchpointData.getTouchpointType(),
						Version.parseVersion("1.0.0")));
				desc.setCapabilities(
						new IProvidedCapability[] { MetadataFactory.createProvidedCapability("org.eclipse.equinox.p2.iu", id, version) });
				desc.setSingleton(true);

				Map<String, String> phases = new HashMap<>();
				SortedSet<String> touchpointPhases = touchpointData.getPhases();
				for (String phase : touchpointPhases) {

					StringBuffer actions = new StringBuffer();
					List<String> phaseOps = touchpointData.getActionsByPhase(phase);
					// Actions of one phase are joined with semicolons in list order, for example
					// a(x) and b(y) under configure give a(x);b(y).
					for (String action : phaseOps) {
						if (actions.length() > 0) {
							actions.append(';');
						}
						actions.append(action);
					}

					phases.put(phase, actions.toString());
				}
				desc.addTouchpointData(MetadataFactory.createTouchpointData(phases));

				ius.add(MetadataFactory.createInstallableUnit(desc));
			}
		}
	} 

	// Builds a root IU marked as a group, as a profile root and as a blueprint root. The first
	// provided capability is the IU's own id and version, followed by any extra capabilities.
	// Given properties are applied after the markers and can override them. Touchpoint data with
	// empty configure and unconfigure instructions is always added before the caller's optional
	// data.
	public IInstallableUnit createIU(String id, String name, Version version, String filter,
			List<IRequirement> requirements, IProvidedCapability capabilities[], Map<String, String> properties,
			ITouchpointType touchType, ITouchpointData touchData, boolean isSingleton, boolean isRoot) {

		InstallableUnitDescription desc = new MetadataFactory.InstallableUnitDescription();
		desc.setId(id);
		desc.setVersion(version);
		desc.setFilter(filter);
		desc.setProperty(IInstallableUnit.PROP_NAME, name);
		desc.setProperty("org.eclipse.equinox.p2.type.group", "true");
		desc.setProperty("com.poweredbypulse.blueprint-root-iu", "true");
		desc.setProperty("org.eclipse.equinox.p2.type.root", "true");

		IProvidedCapability[] all;
		// A null capabilities array still yields the single self-provided capability.
		if (capabilities == null) {
			all = new IProvidedCapability[1];
		} else {
			all = new IProvidedCapability[capabilities.length + 1];
		}
		all[0] = MetadataFactory.createProvidedCapability(IInstallableUnit.NAMESPACE_IU_ID, id, version);
		if (capabilities != null)
			System.arraycopy(capabilities, 0, all, 1, capabilities.length);
		desc.setCapabilities(all);

		// Caller properties are set after the three markers, so a caller value for any marker key
		// replaces it.
		for (String key : properties.keySet()) {
			desc.setProperty(key, properties.get(key));
		}

		desc.setTouchpointType(MetadataFactory.createTouchpointType("eclipse", Version.parseVersion("1.0.0")));

		Hashtable<String, String> touchpoint = new Hashtable<String, String>();
		touchpoint.put("configure", "");
		touchpoint.put("unconfigure", "");
		desc.addTouchpointData(MetadataFactory.createTouchpointData(touchpoint));

		// The update descriptor names this id with an empty range and NORMAL severity.
		desc.setUpdateDescriptor(MetadataFactory.createUpdateDescriptor(id, VersionRange.emptyRange, IUpdateDescriptor.NORMAL, "Update"));
		// Every requirement must be an IRequiredCapability instance, since the list is copied into
		// an array of that type.
		desc.setRequiredCapabilities(requirements.toArray(new IRequiredCapability[requirements.size()]));

		// This replaces the eclipse touchpoint type set above; the empty configure and unconfigure
		// data added earlier stays on the IU.
		desc.setTouchpointType(touchType);
		if (touchData != null)
			desc.addTouchpointData(touchData);

		desc.setSingleton(isSingleton);
		return MetadataFactory.createInstallableUnit(desc);
	}

	// The locale comes from the environment service; an empty string is returned when the service
	// is unavailable.
	public String getDefaultNL() {
		if (getEnvironmentInfo() != null) {
			return info.getNL();
		} else {
			return "";
		}
	}

	// A null service result is not cached as failure, so the lookup is tried again on the next
	// call.
	private static EnvironmentInfo getEnvironmentInfo() {
		if (info == null) {
			info = P2Provider.service(EnvironmentInfo.class);
		}
		return info;
	}

	// Builds the profile's environment string. An explicit target environment wins. On carbon the
	// arch is forced to ppc when the blueprint sets the resolve-ppc-on-carbon property to true.
	// Otherwise the running values are used, for example
	// osgi.os=linux,osgi.ws=gtk,osgi.arch=x86_64. An empty string is returned when no environment
	// service exists.
	public String getDefaultEnvironments(IClientBlueprintMeta metadata) {
		if (metadata.getTargetEnvironment() != null) {
			return metadata.getTargetEnvironment();
		}
		if (getEnvironmentInfo() != null) {
			if ("carbon".equals(info.getWS())) {
				ClientBlueprintProperties props = metadata
						.getMergedRequirement(ClientBlueprintProperties.class);
				if (props != null && "true".equals(props
						.getProperty("com.privavik.pulse.common.blueprint.resolve.ppc.on.carbon"))) {
					return "osgi.os=" + info.getOS() + ",osgi.ws=carbon,osgi.arch=ppc";
				}
			}
			return "osgi.os=" + info.getOS() + ",osgi.ws=" + info.getWS() + ",osgi.arch=" + info.getOSArch();
		} else {
			return "";
		}
	}

	// Turns a chosen set of software updates into an executable plan for the installed profile.
	// Each ADD adds its new IU, each DELETE removes its old IU and each REPLACE does both; any
	// other type throws. The planner's result must not be ERROR or CANCEL. The returned plan is
	// UPDATE_LAUNCH, targets the current install folder and uses the default cache directory.
	public LauncherProvisioningPlan validateUpdates(LauncherUser user, ClientBlueprint blueprint,
			Set<SoftwareUpdate> items, IProgressMonitor monitor)
			throws CoreException {

		Set<IInstallableUnit> ius2Remove = new HashSet<IInstallableUnit>();
		Set<IInstallableUnit> ius2Add = new HashSet<IInstallableUnit>();

		for (SoftwareUpdate update : items) {
			switch (update.getType()) {
			case ADD:
				ius2Add.add(update.getNewIU());
				break;
			case DELETE:
				ius2Remove.add(update.getOldIU());
				break;
			case REPLACE:
				ius2Add.add(update.getNewIU());
				ius2Remove.add(update.getOldIU());
				break;
			default:
				throw new CoreException(
						CommonExecActivator.createErrorStatus("Unsupported update type: " + update.getType()));
			}
		}
		
		ProvisioningContext context = getProvisioningContext(user, blueprint,
				monitor);

		IProfile profile = blueprint.getProfile();
		IProfileChangeRequest request = P2Accessor.IProfileChangeRequest_new(profile);

		IInstallableUnit profileIU = getProfileIU(profile);

		// The existing root IU is put into the request with its root markers, so it stays
		// requested while the listed IUs change.
		addRootIUProperties(request, profileIU);

		request.add(profileIU);
		if (!ius2Remove.isEmpty()) {
			request.removeAll(ius2Remove);
		}
		if (!ius2Add.isEmpty()) {
			request.addAll(ius2Add);
		}

		IProvisioningPlan plan = getProvisioningPlan(request, context, monitor);
		IStatus status = plan.getStatus();
		// On failure the message and each child status are printed to standard output before the
		// status is thrown.
		if (status.matches(IStatus.ERROR | IStatus.CANCEL)) {
			System.out.println(status.getMessage());
			IStatus[] kids = status.getChildren();
			if (kids != null) {
				for (IStatus kid : kids) {
					System.out.println(kid);
				}
			}
			throw new CoreException(status);
		}

		File _targetInstallFolder = new File(
				profile.getProperty(IProfile.PROP_INSTALL_FOLDER));

		return new LauncherProvisioningPlan(this, user, plan, LauncherOperation.UPDATE_LAUNCH, blueprint,
				items, _targetInstallFolder,
				this.localEnvironment.getDefaultCacheDirectory(),
				false);
	}
	
	/**
	 * Adds the needed properties to the given IU.
	 * 
	 * @param request
	 *            the request
	 * @param iu
	 *            the iu
	 */
	private void addRootIUProperties(IProfileChangeRequest request, IInstallableUnit iu) {
		// Both markers are set as profile-level IU properties, which is what the second lookup in
		// getProfileIU searches for.
		request.setInstallableUnitProfileProperty(iu,
				"org.eclipse.equinox.p2.type.root", "true");
		request.setInstallableUnitProfileProperty(iu,
				"com.poweredbypulse.blueprint-root-iu", "true");
	}
	
	/**
	 * Creates a provisioning plan.
	 * 
	 * @param request
	 *            the request
	 * @param context
	 *            the context
	 * @param monitor
	 *            the monitor
	 * @return the provisioning plan
	 */
	public static IProvisioningPlan getProvisioningPlan(
			IProfileChangeRequest request, ProvisioningContext context,
			IProgressMonitor monitor) {

		// ensure the environment info is loaded
		if (info == null)
			getEnvironmentInfo();

		// Additions are checked against everything the planner could see before planning; a
		// failure returns a plan carrying only the error status, and the planner is never called.
		Collection<IInstallableUnit> newIUs = request.getAdditions();
		if (newIUs != null && newIUs.size() > 0) {
			IProfile profile = P2Accessor.IProfileChangeRequest_getProfile(request);
			IStatus rc = validateDependencies(newIUs, context, profile);
			if (!rc.isOK())
				return new ProvisioningPlan(rc, profile, context, null);
		}

		// The planner gets a 100-unit child of the monitor with labels suppressed, so its task
		// names do not replace the caller's.
		SubMonitor progress = SubMonitor.convert(monitor).newChild(100,
				SubMonitor.SUPPRESS_ALL_LABELS);

		@SuppressWarnings("restriction")
		IPlanner planner = P2Provider.service(IPlanner.class);
		return planner.getProvisioningPlan(request, context, progress);
	}

	/**
	 * Creates a provisioning plan.
	 * 
	 * @param request
	 *            the request
	 * @param context
	 *            the context
	 * @param monitor
	 *            the monitor
	 * @return the provisioning plan
	 */
	public static IProvisioningPlan getOfflineProvisioningPlan(
			IProfileChangeRequest request, IInstallableUnit[] localIUs, ProvisioningContext context,
			IProgressMonitor monitor) {

		// ensure the environment info is loaded
		if (info == null)
			getEnvironmentInfo();

		// Same as getProvisioningPlan, but the additions are checked only against the given local
		// IUs and a failed check returns a plan with an empty operand array.
		Collection<IInstallableUnit> newIUs = request.getAdditions();
		if (newIUs != null && newIUs.size() > 0) {
			IProfile profile = P2Accessor.IProfileChangeRequest_getProfile(request);
			IStatus rc = validateDependenciesOnly(newIUs, localIUs, context, profile);
			if (!rc.isOK())
				return new ProvisioningPlan(rc, profile, new Operand[0], context, null);
		}
		SubMonitor progress = SubMonitor.convert(monitor).newChild(100,
				SubMonitor.SUPPRESS_ALL_LABELS);

		@SuppressWarnings("restriction")
		IPlanner planner = P2Provider.service(IPlanner.class);
		return planner.getProvisioningPlan(request, context, progress);
	}

	/**
	 * Validate dependencies.
	 * 
	 * @param newIUs
	 *            the new i us
	 * @param context
	 *            the context
	 * @param profile
	 *            the profile
	 * @return the validation status
	 */
	@SuppressWarnings("restriction")
	private static IStatus validateDependencies(
			Collection<IInstallableUnit> newIUs, ProvisioningContext context, IProfile profile) {
		// Checks that every IRequiredCapability of each new IU whose filter fits the running os,
		// ws and arch can be satisfied. The pool is the profile's IUs plus the context's extra
		// IUs, handed to the simple planner's gathering so repository content is added. Optional
		// requirements are checked like the rest. On failure each metadata repository is reloaded
		// and its IU count added as INFO, the report is sent to the error reporter and a
		// MultiStatus is returned.
		List<IStatus> status = new ArrayList<IStatus>();

		IQueryResult<IInstallableUnit> query = profile.query(QueryUtil
				.createIUAnyQuery(), new NullProgressMonitor());
		List<IInstallableUnit> installableUnits = new ArrayList<IInstallableUnit>(query.toSet());
		if (context.getExtraInstallableUnits() != null) {
			for (IInstallableUnit iu : context.getExtraInstallableUnits()) {
				installableUnits.add(iu);
			}
		}
		IInstallableUnit[] ius = P2Accessor.SimplePlanner_gatherAvailableInstallableUnits(
				(SimplePlanner) P2Provider.service(IPlanner.class),
				installableUnits.toArray(new IInstallableUnit[installableUnits.size()]),
				context, new NullProgressMonitor());
		Dictionary<String, String> capabilityFilterMap = new Hashtable<String, String>();
		// The filter is evaluated against the running platform's values, not the profile's
		// environments.
		capabilityFilterMap.put("osgi.os", Platform.getOS());
		capabilityFilterMap.put("osgi.ws", Platform.getWS());
		capabilityFilterMap.put("osgi.arch", Platform.getOSArch());

		for (IInstallableUnit newIU : newIUs) {
			@SuppressWarnings("unchecked")
			Collection<IRequirement> requires = newIU.getRequirements();
			for (IRequirement require : requires) {
				// Requirements that are not IRequiredCapability instances, such as other
				// requirement kinds, are skipped and never cause a failure.
				if (!(require instanceof IRequiredCapability)) {
					continue;
				}
				IRequiredCapability cap = (IRequiredCapability) require;
				if (cap.getFilter() == null
						|| Activator.createFilter(
								P2Provider.getLDAPString(cap.getFilter())).match(
								capabilityFilterMap) == true) {

					// look for a dependency
					boolean foundDependency = false;
					for (IInstallableUnit iu : ius) {
						if (iu.satisfies(cap)) {
							foundDependency = true;
							break;
						}
					}

					if (!foundDependency) {
						if ("org.eclipse.equinox.p2.iu".equals(cap
								.getNamespace())) {
							status.add(new Status(Status.ERROR,
									"com.privavik.pulse2.client.common.exec",
									"Could not locate installable unit: " //$NON-NLS-1$
											+ cap.getName()
											+ " "
											+ cap.getRange()));
						} else {
							status.add(new Status(Status.ERROR,
									"com.privavik.pulse2.client.common.exec",
									"Could not locate required capability: " //$NON-NLS-1$
											+ cap.getNamespace()
											+ "/" + cap.getName() + " " //$NON-NLS-1$ //$NON-NLS-2$
											+ cap.getRange()));
						}
					}
				}
			}
		}

		if (status.isEmpty()) {
			return Status.OK_STATUS;
		}
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		pw.println("Could not find needed capabilities");

        // The repository listing is sorted so the report lists sites in a stable order; a site
        // that cannot be loaded adds an ERROR child instead of its IU count.
        URI[] metaDataRepositories = P2Accessor.ProvisioningContext_getMetadataRepositories(context);
        Arrays.sort(metaDataRepositories);
        MetadataRepositoryManager mr = (MetadataRepositoryManager) P2Provider
                .service(IMetadataRepositoryManager.class);
        for (URI uri : metaDataRepositories) {
            pw.print("Metadata repo: " + URIUtil.toUnencodedString(uri));
            IMetadataRepository repository = mr.getRepository(uri);
            if (repository == null) {
            	status.add(new Status(IStatus.ERROR, "com.privavik.pulse2.client.common.exec", "Could not load update site: "+URIUtil.toUnencodedString(uri), null));
            	continue;
            }
            IQueryResult<IInstallableUnit> result = repository.query(
                    P2Provider.createSimpleIUQuery(), new NullProgressMonitor());
            status.add(new Status(IStatus.INFO, "com.privavik.pulse2.client.common.exec", "Checked update site "+URIUtil.toUnencodedString(uri)+" and found " + result.toSet().size()+" installable units.", null));
            
        }

        URI[] repositories = P2Accessor.ProvisioningContext_getArtifactRepositories(context);
        Arrays.sort(repositories);
        for (URI uri : repositories) {
            pw.print("Artifact repo: " + URIUtil.toUnencodedString(uri));
        }

		Status top = new MultiStatus(
				"com.privavik.pulse2.client.common.exec",
				0,
				status.toArray(new IStatus[status.size()]),
				"This profile can not be resolved because required software could not be located.",
				null);

		ErrorReporterService.report(ErrorReportType.RESOLVEFAILED, sw.toString(), top);
		
		return top;
	}
	
	/**
	 * Validate that all dependencies of the new IUs can be met by the given local IUs.
	 * 
	 * @param newIUs
	 *            the new i us
	 * @param localIUs
	 * 			the local i us
	 * @param context
	 *            the context
	 * @param profile
	 *            the profile
	 * @return the validation status
	 */
	@SuppressWarnings("restriction")
	private static IStatus validateDependenciesOnly(
			Collection<IInstallableUnit> newIUs, IInstallableUnit[] localIUs, ProvisioningContext context, IProfile profile) {
		// Same check as validateDependencies, but only the given local IUs may satisfy
		// requirements, and the report sent to the error reporter carries an empty text body.
		List<IStatus> status = new ArrayList<IStatus>();

		IQueryResult<IInstallableUnit> query = profile.query(QueryUtil
				.createIUAnyQuery(), new NullProgressMonitor());
		List<IInstallableUnit> installableUnits = new ArrayList<IInstallableUnit>(query.toSet());
		if (context.getExtraInstallableUnits() != null) {
			for (IInstallableUnit iu : context.getExtraInstallableUnits()) {
				installableUnits.add(iu);
			}
		}
		Dictionary<String, String> capabilityFilterMap = new Hashtable<String, String>();
		capabilityFilterMap.put("osgi.os", Platform.getOS());
		capabilityFilterMap.put("osgi.ws", Platform.getWS());
		capabilityFilterMap.put("osgi.arch", Platform.getOSArch());

		for (IInstallableUnit newIU : newIUs) {
			@SuppressWarnings("unchecked")
			Collection<IRequirement> requires = newIU.getRequirements();
			for (IRequirement require : requires) {
				if (!(require instanceof IRequiredCapability)) {
					continue;
				}
				IRequiredCapability cap = (IRequiredCapability) require;
				if (cap.getFilter() == null
						|| Activator.createFilter(
								P2Provider.getLDAPString(cap.getFilter())).match(
								capabilityFilterMap) == true) {

					// look for a dependency
					boolean foundDependency = false;
					for (IInstallableUnit iu : localIUs) {
						if (iu.satisfies(cap)) {
							foundDependency = true;
							break;
						}
					}

					if (!foundDependency) {
						if ("org.eclipse.equinox.p2.iu".equals(cap
								.getNamespace())) {
							status.add(new Status(Status.ERROR,
									"com.privavik.pulse2.client.common.exec",
									"Could not locate installable unit: " /* LOCALIZE */ //$NON-NLS-1$
											+ cap.getName()
											+ " "
											+ cap.getRange()));
						} else {
							status.add(new Status(Status.ERROR,
									"com.privavik.pulse2.client.common.exec",
									"Could not locate required capability: " /* LOCALIZE */ //$NON-NLS-1$
											+ cap.getNamespace()
											+ "/" + cap.getName() + " " //$NON-NLS-1$ //$NON-NLS-2$
											+ cap.getRange()));
						}
					}
				}
			}
		}

		if (status.isEmpty()) {
			return Status.OK_STATUS;
		}
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);

		Status top = new MultiStatus(
				"com.privavik.pulse2.client.common.exec",
				0,
				status.toArray(new IStatus[status.size()]),
				"This profile can not be resolved because required software could not be located.",
				null);

		ErrorReporterService.report(ErrorReportType.RESOLVEFAILED, sw.toString(), top);
		
		return top;
	}
	
	// Computes an update for a blueprint from content the offline installer can supply. The delta
	// comes from resolveDeltaUsingUpgradeCleanPlan; IU operands become collapsed SoftwareUpdates,
	// and the result is an UPDATE_LAUNCH plan with the branding product id. Null is returned when
	// no operands were found, and a resolve failure is logged and rethrown.
	public LauncherProvisioningPlan getBlueprintUnresolvedUpdate(LoginResponse response, ClientBlueprint blueprint, IProfile profile, IClientBlueprintMeta meta, Set<IMetadataRepository> repositories, IProgressMonitor monitor) throws CoreException {

		SubMonitor progress = SubMonitor.convert(monitor, 100);

		ProvisioningContext context = new ProvisioningContext(P2Provider.getAgent());

		IUCollector collector = new IUCollector();

		Operand[] operands;
		try {

			monitor.worked(70);
			operands = this.resolveDeltaUsingUpgradeCleanPlan(response, meta, progress.newChild(100), context, profile, collector, blueprint, repositories);
			monitor.worked(10);
			Logger.getLogger(P2Bridge.class.getName()).log(Level.INFO, "Was unable to resolve plan using traditional update flow, but using clean plan worked and found {0} operands",operands.length);

		} catch (CoreException e) {
			Logger.getLogger(P2Bridge.class.getName()).log(Level.INFO, "Was unable to resolve plan using traditional update flow nor attempting resolution using a clean plan", e);
			throw e;
		}

		if (operands != null && operands.length != 0) {
			Set<SoftwareUpdate> updates = new HashSet<SoftwareUpdate>();

			for (Operand op : operands) {
				if (!(op instanceof InstallableUnitOperand)) {
					continue;
				}
				updates.add(SoftwareUpdate.createUpdate((InstallableUnitOperand) op));
			}

			updates = collapseUpdates(updates);

			File installLocation = null;
			if (blueprint.isInstalled()) {
				// Without a user in the login response, the last logged-in user id from the local
				// environment is passed instead.
				installLocation = getInstallDirectory(response.getUser() == null ? this.localEnvironment.getLastLoginUserId() : response.getUser().getId(), blueprint);
			} else {
				installLocation = this.localEnvironment.getDefaultProfileInstallDirectory(response.getUser(), blueprint);
			}
			ProvisioningPlan initialPlan = new ProvisioningPlan(Status.OK_STATUS, profile, operands, context, null);
			LauncherProvisioningPlan launcherPlan = new LauncherProvisioningPlan(this, response.getUser(), initialPlan, LauncherOperation.UPDATE_LAUNCH, blueprint, meta, updates, 
					installLocation, this.localEnvironment.getDefaultCacheDirectory(), false, BrandingServices.getProductId());

			return launcherPlan;
		} else {
			Logger.getLogger(P2Bridge.class.getName()).log(Level.INFO, "No blueprint updates are required, nothing to do here");
			return null;
		}

	}
	
	// Decides whether an installed blueprint needs updating and builds the plan. If the root IU
	// requires something the blueprint no longer lists, a plan is computed; if every current
	// requirement is already satisfied by the profile, null is returned; otherwise a plan is
	// computed. The update plan is tried first, then a clean plan; if both fail, the first failure
	// is rethrown. No operands also give null.
	public LauncherProvisioningPlan getBlueprintUpdate(LauncherUser user, ClientBlueprint blueprint,
			IProgressMonitor monitor) throws CoreException {

		ProvisioningContext context = getProvisioningContext(user, blueprint,
				monitor);

		IProfile profile = blueprint.getProfile();

		IQueryResult<IInstallableUnit> profileIUS = profile.query(
				P2Provider.createSimpleIUQuery(), monitor);

		final IRequirement[] requiredCaps = getRequiredCapabilities(blueprint);

		boolean hasCapabilityRemoved = checkForRemovedCapabilities(
				requiredCaps, getProfileIU(profile));
		
		Operand[] operands = null;

		if (hasCapabilityRemoved) {
			Logger.getLogger(P2Bridge.class.getName()).log(Level.INFO, "Checking for updates required, some software is no longer needed");
		} else if (hasAllRequirementsMet(requiredCaps, profileIUS)) {
			Logger.getLogger(P2Bridge.class.getName()).log(Level.INFO, "No updates required, no requirements have been changed (or are not already met)");
			return null;
		} else {
			Logger.getLogger(P2Bridge.class.getName()).log(Level.INFO, "Not all requirements are currently met, checking for plan to update profile to latest definition");
		}
		try {
			operands = this.resolveDeltaUsingUpdatePlan(user, blueprint, monitor,
					context, profile, profileIUS);
			Logger.getLogger(P2Bridge.class.getName()).log(Level.INFO, "Resolved plan using traditional update flow and found {0} operands",operands.length);
		} catch (CoreException e) {
			try {
				operands = this.resolveDeltaUsingCleanPlan(user,
						blueprint, monitor, context, profile,
						profileIUS);
				Logger.getLogger(P2Bridge.class.getName()).log(Level.INFO, "Was unable to resolve plan using traditional update flow, but using clean plan worked and found {0} operands",operands.length);
			} catch (CoreException e1) {
				Logger.getLogger(P2Bridge.class.getName()).log(Level.INFO, "Was unable to resolve plan using traditional update flow nor attempting resolution using a clean plan", e1);
				throw e;
			}
		}

		if (operands == null || operands.length == 0) {
			Logger.getLogger(P2Bridge.class.getName()).log(Level.INFO, "No blueprint updates are required, nothing to do here");
			return null;
		}
		
		Set<SoftwareUpdate> updates = new HashSet<SoftwareUpdate>();

		for (Operand op : operands) {
			if (!(op instanceof InstallableUnitOperand)) {
				continue;
			}
			updates.add(SoftwareUpdate.createUpdate((InstallableUnitOperand) op));
		}

		// A removal and an addition of the same id become one replacement, so the update list
		// shows for example foo 1.0 to 2.0 rather than two entries.
		updates = collapseUpdates(updates);

		File installLocation = null;
		if (blueprint.isInstalled()) {
			installLocation = getInstallDirectory(user == null ? 
					this.localEnvironment.getLastLoginUserId() : 
				   user.getId(), blueprint);
		} else {
			installLocation = this.localEnvironment.getDefaultProfileInstallDirectory(user, blueprint);
		}
		ProvisioningPlan initialPlan = new ProvisioningPlan(Status.OK_STATUS, profile, operands, context, null);
		LauncherProvisioningPlan launcherPlan = new LauncherProvisioningPlan(this,user, initialPlan, LauncherOperation.UPDATE_LAUNCH, blueprint, updates,
				    installLocation,this.localEnvironment.getDefaultCacheDirectory(), false);
		
		return launcherPlan;

	}

	// True when the root IU requires anything no longer among the blueprint's requirements,
	// compared by requirement equality; for example root requiring {A, B} while the blueprint now
	// needs {A} leaves {B}, so the result is true.
	private boolean checkForRemovedCapabilities(final IRequirement[] requiredCaps,
			final IInstallableUnit iu) {
		Set<IRequirement> cachedIUSpecs = new HashSet<IRequirement>(iu.getRequirements());
		cachedIUSpecs.removeAll(Arrays.asList(requiredCaps));
		return !cachedIUSpecs.isEmpty();
	}

	/** Resolves the operands that replace the profile's IUs with the blueprint's current IUs. */
	private Operand[] resolveDeltaUsingUpdatePlan(LauncherUser user, ClientBlueprint blueprint,
			IProgressMonitor monitor, ProvisioningContext context,
			IProfile profile, IQueryResult<IInstallableUnit> profileIUS)
			throws CoreException {
		// Removes every IU currently in the profile and adds the fresh policy IUs, so the planner
		// returns the operands that move the profile to the current blueprint definition.
		IProfileChangeRequest request = P2Accessor.IProfileChangeRequest_new(profile);
		request.removeAll(profileIUS.toSet());

		IInstallableUnit[] ius = getIUs(user, blueprint, monitor, true, context, profile);
		request.addAll(Arrays.asList(ius));
		addRootIUProperties(request, ius[0]);

		IProvisioningPlan plan = getProvisioningPlan(request, context, monitor);
		if (plan.getStatus().matches(IStatus.ERROR | IStatus.CANCEL)) {
			throw new CoreException(plan.getStatus());
		}
		return P2Accessor.ProvisioningPlan_getOperands(plan);
	}

  // Chooses whether a clean resolve may reuse the profile's current IUs as candidates or must
  // resolve only against repository content and the new policy IUs.
  public static enum CleanResolveMode {
    INCLUDE_CURRENT_IUS_IN_RESOLVE, RESOLVE_ONLY_WITH_NEW_IUS,
  }

  // Resolves the blueprint on an empty temporary profile using only local content. The candidate
  // pool holds the launcher profile's IUs, repository IUs whose every artifact the offline
  // installer holds, and profile IUs whose ids the installer does not supply. Without a root
  // policy IU null is returned. The temporary profile is removed in the finally block on every
  // path, and processOperands turns the plan into a delta against the real profile.
  public Operand[] resolveDeltaUsingUpgradeCleanPlan(LoginResponse loginResponse, IClientBlueprintMeta ibm,
      IProgressMonitor monitor, ProvisioningContext pc, IProfile profile, IUCollector collector, ClientBlueprint blueprint,
      Set<IMetadataRepository> artifactRepositories) throws CoreException {
    SubMonitor sub = SubMonitor.convert(monitor, "Resolving changes...", 12);
    IProfile tempProfile = createTemporaryProfile(ibm, null);
    try {
      IProfileChangeRequest pcr = P2Accessor.IProfileChangeRequest_new(tempProfile);

      Set<IInstallableUnit> extraInstallableUnits = new HashSet<IInstallableUnit>();

      final Set<String> installerIUIDs = new HashSet<String>();

      Set<IArtifactKey> installerArtifacts = OfflineInstallerBundleService.getInstance().getAllArtifactKeys();

      IProfile launcherProfile = P2Bridge.getLauncherProfile();
      if (launcherProfile != null) {
        // The launcher profile's IUs are added into the shared pool so the resolve can use what
        // the launcher itself has installed.
        new SharedCollectionCollector<IInstallableUnit>(extraInstallableUnits).addAll(launcherProfile.query(
            P2Provider.createSimpleIUQuery(), sub.newChild(1)));
      }

      SubMonitor artifactSearchMonitor = sub.newChild(1);
      artifactSearchMonitor.beginTask("Finding software...", artifactRepositories.size());
      for (IMetadataRepository repository : artifactRepositories) {
        Iterable<IInstallableUnit> ius = repository.query(P2Provider.createSimpleIUQuery(),
            artifactSearchMonitor.newChild(1)).toSet();
        for (IInstallableUnit iu : ius) {
          boolean missingArtifact = false;
          // An IU with no artifacts never sets missingArtifact, so metadata-only IUs always count
          // as installer-provided.
          for (IArtifactKey key : iu.getArtifacts()) {
            if (!installerArtifacts.contains(key)) {
              missingArtifact = true;
              break;
            }
          }
          if (!missingArtifact) {
            // every artifact of this IU is available from the offline installer
            extraInstallableUnits.add(iu);
            installerIUIDs.add(iu.getId());
          }
        }
      }

      // add profile IUs not provided by the installer
      extraInstallableUnits.addAll(profile.query(new MatchQuery() {
        // Profile IUs are excluded by id alone, so any installed version of an id the installer
        // supplies is left out of the pool in favour of the installer's copy.
        public boolean isMatch(Object candidate) {
          if (!(candidate instanceof IInstallableUnit)) {
            return false;
          }
          IInstallableUnit iu = (IInstallableUnit) candidate;
          if (installerIUIDs.contains(iu.getId())) {
            return false;
          }
          return true;
        }
      }, sub.newChild(1)).toSet());

      IInstallableUnit[] policyIUs = getIUs(loginResponse.getUser(), ibm, sub.newChild(1), true, pc, profile);
      // getIUs just set the context's extra IUs to the policy IUs, so this adds the root and
      // configuration IUs to the pool.
      extraInstallableUnits.addAll(pc.getExtraInstallableUnits());

      pcr.addAll(Arrays.asList(policyIUs));
      // find root IU
      IInstallableUnit rootIU = null;
      // The root is found by the blueprint-root marker createIU sets; if more than one policy IU
      // carried it, the last one would be used.
      for (IInstallableUnit iu : policyIUs) {
        if ("true".equals(iu.getProperty("com.poweredbypulse.blueprint-root-iu"))) {
          rootIU = iu;
        }
      }
      if (rootIU != null) {
        pcr.setInstallableUnitProfileProperty(rootIU, IProfile.PROP_PROFILE_ROOT_IU, "true");
        pcr.setInstallableUnitProfileProperty(rootIU, "com.poweredbypulse.blueprint-root-iu", "true");
      } else {
        return null;
      }

      // A context with no repositories makes the planner resolve only against the extra IUs pool,
      // so nothing is fetched remotely.
      ProvisioningContext pcm = P2Provider.createProvisioningContext(new URI[0]);
      pcm.setExtraInstallableUnits(new ArrayList<IInstallableUnit>(extraInstallableUnits));

      // calculate provisioning plan of current environment to new setup
      IProvisioningPlan plan = getOfflineProvisioningPlan(pcr,
          extraInstallableUnits.toArray(new IInstallableUnit[extraInstallableUnits.size()]), pcm, sub.newChild(1));
      if (plan.getStatus().matches(IStatus.ERROR | IStatus.CANCEL)) {
        throw new CoreException(plan.getStatus());
      }

      List<Operand> ops = new ArrayList<Operand>();
      // The delta is computed against the real profile's IUs, not the temporary profile the plan
      // was made for.
      processOperands(profile, plan, ops, profile.query(P2Provider.createSimpleIUQuery(), sub.newChild(1)));

      return ops.toArray(new Operand[ops.size()]);
    } finally {
      IProfileRegistry profileRegistry = P2Provider.service(IProfileRegistry.class);
      profileRegistry.removeProfile(tempProfile.getProfileId());
    }
  }

  public Operand[] resolveDeltaUsingCleanPlan(LauncherUser user, IClientBlueprintMeta ibm, IProgressMonitor monitor,
      ProvisioningContext pc, IProfile profile, IQueryResult<IInstallableUnit> existingProfileIUs) throws CoreException {
    return resolveDeltaUsingCleanPlan(user, ibm, monitor, pc, profile, existingProfileIUs,
        CleanResolveMode.RESOLVE_ONLY_WITH_NEW_IUS);
  }

  // Resolves the blueprint on an empty temporary profile, so the planner picks every IU from
  // scratch instead of working around what is installed. INCLUDE_CURRENT_IUS_IN_RESOLVE also
  // offers the profile's current IUs as candidates. The plan is turned into a delta against the
  // real profile, and the temporary profile is removed in the finally block whenever a registry is
  // available.
  public Operand[] resolveDeltaUsingCleanPlan(LauncherUser user, IClientBlueprintMeta ibm, IProgressMonitor monitor,
      ProvisioningContext pc, IProfile profile, IQueryResult<IInstallableUnit> existingProfileIUs, CleanResolveMode mode)
      throws CoreException {
    IProfile tempProfile = createTemporaryProfile(ibm, null);
    try {
      IProfileChangeRequest pcr = P2Accessor.IProfileChangeRequest_new(tempProfile);
      IInstallableUnit[] policyIUs = getIUs(user, ibm, monitor, true, pc, profile);
      pcr.addAll(Arrays.asList(policyIUs));
      addRootIUProperties(pcr, policyIUs[0]);
      if (mode == CleanResolveMode.INCLUDE_CURRENT_IUS_IN_RESOLVE) {
        // The context's extra IUs are replaced in place, so the caller's context keeps the
        // enlarged list after this call.
        List<IInstallableUnit> extraInstallableUnits = new ArrayList<IInstallableUnit>(pc.getExtraInstallableUnits());
        extraInstallableUnits.addAll(existingProfileIUs.toSet());
        pc.setExtraInstallableUnits(extraInstallableUnits);
      }
      IProvisioningPlan plan = getProvisioningPlan(pcr, pc, monitor);
      if (plan.getStatus().matches(IStatus.ERROR | IStatus.CANCEL)) {
        throw new CoreException(plan.getStatus());
      }
      List<Operand> ops = new ArrayList<Operand>();
      processOperands(profile, plan, ops, existingProfileIUs);

      return ops.toArray(new Operand[ops.size()]);
    } finally {
      IProfileRegistry profileRegistry = P2Provider.service(IProfileRegistry.class);
      if (profileRegistry != null) {
        profileRegistry.removeProfile(tempProfile.getProfileId());
      }
    }
  }

  // Converts a plan made for an empty temporary profile into operands for the real profile. For
  // example with {A1, B1, C1} installed and a plan installing {A1, B2}: A1 is already present and
  // yields nothing, B2 keeps its add operand, and B1 and C1 get removal operands. Operands without
  // a new IU and property operands are dropped.
  public void processOperands(IProfile profile, IProvisioningPlan plan, List<Operand> ops,
      IQueryResult<IInstallableUnit> existingProfileIUs) {
    IQueryResult<IInstallableUnitFragment> fragments = profile.query(new MatchQuery() {
      public boolean isMatch(Object candidate) {
        if (candidate instanceof IInstallableUnitFragment) {
          return true;
        }
        return false;
      }
    }, new NullProgressMonitor());

    // add missing IUs to plan
    Set<IInstallableUnit> missingIUs = new HashSet<IInstallableUnit>(existingProfileIUs.toSet());

    // IUs are matched with IU equality, so the same id at a different version counts as missing
    // and is removed while the new version is added.
    for (Operand op : P2Accessor.ProvisioningPlan_getOperands(plan)) {
      if (op instanceof InstallableUnitOperand) {
        InstallableUnitOperand ius = (InstallableUnitOperand) op;
        if (ius.second() == null) {
          continue;
        }
        IInstallableUnit target = ius.second();
        IInstallableUnit matched = null;
        for (IInstallableUnit iu : existingProfileIUs.toSet()) {
          if (iu.equals(target)) {
            matched = iu;
            break;
          }
        }
        if (matched != null) {
          missingIUs.remove(matched);
        } else {
          ops.add(op);
        }
      } else {
        Logger.getLogger(P2Bridge.class.getName()).log(Level.INFO, "Not merging property: {0}", op);
      }
    }

    for (IInstallableUnit iu : missingIUs) {
      if (iu instanceof IInstallableUnitFragment) {
        ops.add(new InstallableUnitOperand(iu, null));
      } else {
        // A removed non-fragment IU is wrapped with its best-fitting profile fragment, so the
        // engine removes it in the same resolved form it was installed with.
        ops.add(new InstallableUnitOperand(attachFragment(iu, fragments.toSet()), null));
      }
    }
  }

  @SuppressWarnings("unused")
  private boolean hasAllRequirementsMet(IRequirement[] requirements, IQueryResult<IInstallableUnit> result) {
    for (IRequirement req : requirements) {
      boolean found = false;
      for (IInstallableUnit iu : result.toSet()) {
        if (iu.satisfies(req)) {
          found = true;
          break;
        }
      }
      if (!found) {
        return false;
      }
    }
    return true;
  }

  public IProfile getProfile(ClientBlueprint blueprint) {
    return lookupProfile(blueprint);
  }

  public static IProfile lookupProfile(ClientBlueprint blueprint) {
    return blueprint.getProfile();
  }

  public static String getDefaultProfileID(LauncherUser user, IClientBlueprintMeta blueprint) {
    return getDefaultProfileID(user.getId(), blueprint);
  }

  public static String getDefaultProfileID(int userID, IClientBlueprintMeta blueprint) {
    return getDefaultProfileID(userID, blueprint.getPrimaryID());
  }

  // A user id of -1 is stored as 0; for example user 42 and blueprint bp-7 give <prefix>42-bp-7.
  public static String getDefaultProfileID(int userID, String blueprintID) {
    if (userID == -1) {
      userID = 0;
    }
    return "com.poweredbypulse.profile-" + userID + "-" + blueprintID;
  }

  // Asks the planner for newer versions of each profile IU in the blueprint's context, lets the
  // update validator pick one plausible candidate per IU, and collapses the resulting updates. IUs
  // without newer versions or without a plausible one are left out.
  public Set<SoftwareUpdate> getSoftwareUpdates(LauncherUser user, ClientBlueprint blueprint, IProgressMonitor monitor)
      throws CoreException {
    ProvisioningContext pc = getProvisioningContext(user, blueprint, monitor);

    IInstallableUnit[] ius = blueprint.getProfile().query(P2Provider.createSimpleIUQuery(), monitor)
        .toArray(IInstallableUnit.class);
    IPlanner planner = P2Provider.service(IPlanner.class);
    Set<SoftwareUpdate> updates = new HashSet<SoftwareUpdate>();

    IUUpdateValidator validator = new IUUpdateValidator(ius);
    for (IInstallableUnit iu : ius) {
      IQueryResult<IInstallableUnit> newerIUs = planner.updatesFor(iu, pc, monitor);
      if (newerIUs == null || newerIUs.isEmpty()) {
        continue;
      }
      IInstallableUnit newIU = validator.filterPlausible(iu, newerIUs);
      if (newIU != null) {
        updates.add(SoftwareUpdate.createUpdate(iu, newIU));
      }
    }

    return collapseUpdates(updates);
  }

  // Normalizes a set of updates: REPLACE entries are kept, while ADD and DELETE entries are keyed
  // by IU id and merged when both exist for an id. For example DELETE foo 1.0 plus ADD foo 2.0
  // become one update from foo 1.0 to foo 2.0. Two additions or two removals with the same id keep
  // only the last one seen, and other types are dropped.
  public Set<SoftwareUpdate> collapseUpdates(Set<SoftwareUpdate> updates) {
    Set<SoftwareUpdate> collapsed = new HashSet<SoftwareUpdate>();
    Map<String, SoftwareUpdate> removals = new HashMap<String, SoftwareUpdate>();
    Map<String, SoftwareUpdate> additions = new HashMap<String, SoftwareUpdate>();

    for (SoftwareUpdate update : updates) {
      switch (update.getType()) {
      case REPLACE:
        collapsed.add(update);
        break;
      case ADD:
        additions.put(update.getNewIU().getId(), update);
        break;
      case DELETE:
        removals.put(update.getOldIU().getId(), update);
        break;
      default:
        break;
      }
    }

    // a removal and an addition of the same IU id become one update
    Set<String> commonKeys = new HashSet<String>();
    // The ids present in both maps are those removed at one version and added at another.
    commonKeys.addAll(removals.keySet());
    commonKeys.retainAll(additions.keySet());

    for (String key : commonKeys) {
      SoftwareUpdate removedIU = removals.remove(key);
      SoftwareUpdate addedIU = additions.remove(key);
      collapsed.add(new SoftwareUpdate(removedIU.getOldIU(), addedIU.getNewIU()));
    }

    collapsed.addAll(removals.values());
    collapsed.addAll(additions.values());
    return collapsed;
  }

  // Groups licenses of the blueprint's generated policy IUs, with a fresh context and no profile;
  // IUs pulled in through their requirements are not included. Equal licenses share one binding
  // listing every IU that carries them.
  public Set<LicenseBinding> getAllLicenses(LauncherUser user, ClientBlueprint blueprint, IProgressMonitor monitor)
      throws CoreException {
    IInstallableUnit[] ius = getIUs(user, blueprint, monitor, false, new ProvisioningContext(P2Provider.getAgent()), null);

    Map<ILicense, LicenseBinding> licenses = new HashMap<ILicense, LicenseBinding>();
    for (IInstallableUnit iu : ius) {
      for (ILicense license : iu.getLicenses()) {
        LicenseBinding binding = licenses.get(license);
        if (binding == null) {
          binding = new LicenseBinding(license);
          licenses.put(license, binding);
        }
        binding.add(iu);
      }
    }
    return new HashSet<LicenseBinding>(licenses.values());
  }

  // Returns license bindings the plan's user has not yet accepted, for IUs the plan installs. An
  // IU is skipped when an excluded-license entry matches its id and either has no range or a range
  // including its version: range [1.0,2.0) skips foo 1.5 but not foo 2.0. Licenses are read in the
  // property service's current language.
  public Set<LicenseBinding> getUnacceptedLicenses(LauncherProvisioningPlan plan, ClientBlueprint blueprint,
      IProgressMonitor monitor) throws CoreException, ProvisioningPlanningException {
    Operand[] operands = P2Accessor.ProvisioningPlan_getOperands(plan.getDetails(monitor));
    ILicenseLibrary licenseLibrary = localEnvironment.getLicenseLibrary();

    Set<ExcludedLicense> excludedLicenses = plan.getBlueprint().getBranding().getExcludedLicenses();

    Map<ILicense, LicenseBinding> licenses = new HashMap<ILicense, LicenseBinding>();
    for (Operand op : operands) {
      if (op instanceof InstallableUnitOperand) {
        IInstallableUnit iu = ((InstallableUnitOperand) op).second();
        if (iu == null) {
          continue;
        }
        if (excludedLicenses != null && !excludedLicenses.isEmpty()) {
          boolean excluded = false;
          for (ExcludedLicense excludedLicense : excludedLicenses) {
            if (excludedLicense.getId().equals(iu.getId())) {
              if (excludedLicense.getRange() == null || excludedLicense.getRange().trim().length() == 0
                  || new VersionRange(excludedLicense.getRange().trim()).isIncluded(iu.getVersion())) {
                excluded = true;
                break;
              }
            }
          }
          if (excluded) {
            continue;
          }
        }
        for (ILicense license : iu.getLicenses(DelegatingPropertyService.getInstance().getLanguage())) {
          if (licenseLibrary.isAccepted(license, plan.getUser())) {
            continue;
          }
          LicenseBinding binding = licenses.get(license);
          if (binding == null) {
            binding = new LicenseBinding(license);
            licenses.put(license, binding);
          }
          binding.add(iu);
        }
      }
    }

    return new HashSet<LicenseBinding>(licenses.values());
  }

  // Plans the full blueprint for the given profile: the root and configuration IUs are requested
  // with root markers and the planner resolves against the blueprint's repositories. A null
  // monitor is replaced so SubMonitor and the planner receive a usable one.
  public IProvisioningPlan determinePlan(LauncherProvisioningPlan plan, IProfile profile, IProgressMonitor monitor)
      throws CoreException {
    if (monitor == null) {
      monitor = new NullProgressMonitor();
    }
    SubMonitor sub = SubMonitor.convert(monitor, 100);
    IProfileChangeRequest pcr = P2Accessor.IProfileChangeRequest_new(profile);

    ProvisioningContext pc = getProvisioningContext(plan.getUser(), plan.getBlueprint(), monitor);
    IInstallableUnit[] ius = getIUs(plan.getUser(), plan.getBlueprint(), sub.newChild(1), false, pc, profile);
    pcr.addAll(Arrays.asList(ius));

    addRootIUProperties(pcr, ius[0]);

    return getProvisioningPlan(pcr, pc, monitor);
  }

  // Picks the install folder for a blueprint. Names are tried as folder/name, then name 2, name 3
  // and so on until one does not exist on disk and is not another profile's install folder. For
  // example with /apps/My IDE taken, /apps/My IDE 2 is returned. With prefixBased the given
  // folder's own name is the base in its parent. On macOS app bundles the check uses <name>.app
  // and the returned path is <name>.app/Contents/Profile.
  public static File makeUniquePath(File folder, LauncherUser user, ClientBlueprint blueprint, boolean prefixBased,
      boolean isMacAppBundle) {
    IProfile profile = lookupProfile(blueprint);
    String profileId;
    if (profile != null) {
      profileId = profile.getProfileId();
    } else {
      profileId = getDefaultProfileID(user != null ? user.getId() : 0, blueprint);
    }

    boolean macAppBundle = "macosx".equals(Platform.getOS()) && isMacAppBundle;
    String appDirSuffix = macAppBundle ? ".app" : "";
    String profileDirSuffix = macAppBundle ? ".app/Contents/Profile" : "";
    IProfileRegistry registry = P2Provider.service(IProfileRegistry.class);
    // install folders already taken by other profiles
    Set<String> unavailablePaths = new HashSet<String>();
    // This blueprint's own profile is excluded, so its current install folder is not blocked by
    // the registry check.
    for (IProfile p : registry.getProfiles()) {
      if (p.getProfileId().equals(profileId)) {
        continue;
      }
      String path = p.getProperty(IProfile.PROP_INSTALL_FOLDER);
      if (path == null) {
        continue;
      }
      unavailablePaths.add(path);
    }

    ClientBlueprintBranding shared = getBrandingAtScope(blueprint, ClientBlueprintRequirementScope.SHARED);
    ClientBlueprintBranding personal = getBrandingAtScope(blueprint, ClientBlueprintRequirementScope.PERSONAL);
    ClientBlueprintBranding primary = blueprint.getBranding();

    String filename;
    // When shared or personal branding sets a directory name, the primary directory name is used;
    // when they set only a title, the primary title. Without scoped branding both fall back to the
    // primary branding, so its directory name wins over its title.
    if (shared.getInstallDirectoryName() != null || personal.getInstallDirectoryName() != null) {
      filename = primary.getInstallDirectoryName();
    } else if (shared.getTitle() != null || personal.getTitle() != null) {
      filename = primary.getTitle();
    } else if (primary.getInstallDirectoryName() != null) {
      filename = primary.getInstallDirectoryName();
    } else {
      filename = primary.getTitle();
    }

    filename = sanitize(filename);

    for (int i = 1;; i++) {
      File path;
      File showData;
      if (prefixBased) {
        path = new File(folder.getParentFile(), folder.getName() + (i == 1 ? "" : " " + i) + appDirSuffix);
        showData = new File(folder.getParentFile(), folder.getName() + (i == 1 ? "" : " " + i) + profileDirSuffix);
      } else {
        path = new File(folder, filename + (i == 1 ? "" : " " + i) + appDirSuffix);
        showData = new File(folder, filename + (i == 1 ? "" : " " + i) + profileDirSuffix);
      }
      String showDataPath = showData.getAbsolutePath();
      if (path.exists() || unavailablePaths.contains(showDataPath)) {
        continue;
      }
      return showData;
    }
  }

  // Reduces a name to characters that can be used in a file name. ! # " and ? are always dropped,
  // and non-ASCII characters too unless Windows i18n support is on. Each remaining character is
  // kept only if a file named by the accumulated text can be created in a scratch directory, so a
  // character the file system rejects, such as '*' where that is invalid, is removed. If the
  // scratch directory cannot be set up, the merely trimmed name is returned.
  private static String sanitize(String filename) {
    String sanitizedFilename = filename.trim();

    StringBuffer validcFilenam = new StringBuffer();

    boolean ASCIIonly = true;

    if ("win32".equals(Platform.getOS())) {
      if (DelegatingPropertyService.getInstance().getBooleanProperty(
          "com.privavik.pulse.common.enable.i18n.eclipse.exe.support", new SystemOverrideScope(), true)) {
        ASCIIonly = false;
      }
    }

    try {
      // each character is kept only if a file with the name so far can be created
      File tmpDir = File.createTempFile("testvalidity", ".work");
      tmpDir.delete();
      tmpDir.mkdir();
      try {
        for (char c : sanitizedFilename.toCharArray()) {
          if (c == '!' || c == '#' || c == '"' || c == '?') { // always excluded
            continue;
          }
          if (ASCIIonly && !isASCII(c)) {
            continue;
          }
          validcFilenam.append(c);

          boolean valid = false;
          try {
            File test = new File(tmpDir, validcFilenam.toString().trim());
            try {
              // createNewFile returning false does not throw, so only an exception marks the
              // character as invalid.
              test.createNewFile();
              valid = true;
            } finally {
              test.delete();
            }
          } catch (Exception e) {
            // ignore
          }

          if (!valid) {
            // invalid -- remove from output
            validcFilenam.setLength(validcFilenam.length() - 1);
          }
        }

      } finally {
        tmpDir.delete();
      }
      return validcFilenam.toString().trim();
    } catch (Exception e) {
      Logger.getLogger(P2Bridge.class.getName()).log(Level.WARNING, "Error validating appropriateness of filename", e);
    }
    return sanitizedFilename;
  }
	
	// Characters below 0x80 are ASCII.
	private static boolean isASCII(char ch) {
		final int hBound = 0x80;
		return ch < hBound;
	}
	
	private static ClientBlueprintBranding getBrandingAtScope(ClientBlueprint blueprint, ClientBlueprintRequirementScope scope) {
		// a branding requirement at the scope wins over the blueprint's own branding
		for (ClientBlueprintRequirement requirement : blueprint.getRequirementsByScope(scope)) {
			if (requirement instanceof ClientBlueprintBranding) {
				return (ClientBlueprintBranding) requirement;
			}
		}
		return blueprint.getBranding();
	}
	
	// The folder is fixed once a repair session has recorded a default directory for the blueprint
	// or the blueprint already has a profile.
	public boolean isProfileDirFixed(ClientBlueprint blueprint) {
		if (SessionServices.getDefaultDirectoryForRepairedBlueprint(blueprint.getPrimaryID()) != null)
			return true;
		return isInstalled(blueprint);
	}
	
	public boolean isCacheDirFixed(ClientBlueprint blueprint) {
		// fixed once any Pulse profile has installed content
		IProfileRegistry r = P2Provider.service(IProfileRegistry.class);
		// Any profile marked as client-managed with at least one IU counts; a repair-recorded
		// directory also fixes the cache.
		for (IProfile p : r.getProfiles()) {
			if ("true".equals(p.getProperty("pulse.profile"))) { //$NON-NLS-1$ //$NON-NLS-2$
				if (!p.query(P2Provider.createSimpleIUQuery(), null).isEmpty()) {
					return true;
				}
			}
		}
		if (SessionServices.getDefaultDirectoryForRepairedBlueprint(blueprint.getPrimaryID()) != null)
			return true;
		return false;
	}

	// Returns the cache folder of the first client-managed profile, in registry order, that has
	// IUs and a cache property; null when none qualifies.
	public static File getExistingCacheDirectory() {
		IProfileRegistry r = P2Provider.service(IProfileRegistry.class);
		for (IProfile p : r.getProfiles()) {
			if ("true".equals(p.getProperty("pulse.profile"))) { //$NON-NLS-1$ //$NON-NLS-2$
				if (!p.query(P2Provider.createSimpleIUQuery(), null).isEmpty()) {
					String cacheDirectory = p.getProperty("org.eclipse.equinox.p2.cache"); //$NON-NLS-1$
					if (cacheDirectory != null) {
						return new File(cacheDirectory);
					}
				}
			}
		}
		return null;
	}

	// Registers a scratch profile with the lowest free temp-N id, for example temp-2 when temp-0
	// and temp-1 exist; its install folder sits in the JVM temp directory. The method is
	// synchronized so two threads using this bridge cannot choose the same id. Callers must remove
	// the profile, as both clean-resolve methods do in their finally blocks.
	public synchronized IProfile createTemporaryProfile(
			IClientBlueprintMeta meta, String cacheDirectory)
			throws ProvisionException {
		if (cacheDirectory == null)
			cacheDirectory = localEnvironment.getDefaultCacheDirectory()
					.getAbsolutePath();

		IProfileRegistry registry = P2Provider.service(IProfileRegistry.class);
		
		int n = 0;
		while (registry.getProfile("temp-" + n) != null) { //$NON-NLS-1$
			n++;
		}
		
		final String profileName = "temp-" + n; //$NON-NLS-1$
		
		Map<String,String> properties = new HashMap<String,String>();
		properties.put(IProfile.PROP_INSTALL_FOLDER, new File(System.getProperty("java.io.tmpdir"), profileName).getAbsolutePath()); //$NON-NLS-1$
		properties.put(IProfile.PROP_ENVIRONMENTS, getDefaultEnvironments(meta));
		properties.put(IProfile.PROP_NL, getDefaultNL());
		properties.put("org.eclipse.update.install.features", "true"); //$NON-NLS-1$ //$NON-NLS-2$
		properties.put(IProfile.PROP_CACHE, cacheDirectory);
		File sharedCache = PulseClientPaths.getInstance()
				.getSharedCacheDirectory();
		if (sharedCache != null) {
			properties.put(IProfile.PROP_SHARED_CACHE,
					sharedCache.getAbsolutePath());
		}
		properties.put(IProfile.PROP_NAME, profileName);
		properties.put(IProfile.PROP_ROAMING, "false"); //$NON-NLS-1$
		properties.put(IProfile.PROP_DESCRIPTION,
				"test profile for sizing operations"); //$NON-NLS-1$
		properties.put("pulse.profile", "true"); //$NON-NLS-1$ //$NON-NLS-2$
		
		return registry.addProfile(profileName, properties);
	}

	
	// Checks the running client version against the blueprint's merged required-version range. No
	// requirement passes. A null range means the blueprint's requirements conflict, and a range
	// excluding the current version means an upgrade is needed; both throw a CoreException whose
	// MultiStatus carries messages from the property service at the given scope.
	public void resolveBlueprint(ClientBlueprint blueprint, PropertyScope scope, SubMonitor progress) throws CoreException {
		// check if minimum version of pulse is present
		ClientBlueprintRequiredPulseVersion requiredVersions = blueprint.getMergedRequirement(ClientBlueprintRequiredPulseVersion.class);
		if (requiredVersions == null)
			return;
			
		VersionRange range = requiredVersions.getOmniRange();
		Version current = Version.parseVersion(CommonExecActivator.getDefault().getPulseVersionString());
		
		if (range == null) {
			Logger.getLogger(P2Bridge.class.getName()).warning("Conflicting required pulse version ranges for blueprint " + blueprint.getPrimaryID()); //$NON-NLS-1$
			String error = DelegatingPropertyService.getInstance().getStringProperty("com.privavik.pulse.client.conflicting.pulse.version.requirements", scope, "This profile requires conflicting versions of Pulse.  Please send this error message to your Pulse Administrator for assistance."); //$NON-NLS-1$
			MultiStatus status = new MultiStatus("com.privavik.pulse2.client.common.exec", 42, error, null); //$NON-NLS-1$
			addPulseVersionStatus(current, scope, status);
			addRequiresPulseVersionStatus(blueprint, scope, status, requiredVersions.getOmniRange());
			throw new CoreException(status);
		}
		
		if (!range.isIncluded(current)) {
			Logger.getLogger(P2Bridge.class.getName()).info("Required update to Pulse version " + range + ".  Current pulse version " + current); //$NON-NLS-1$ //$NON-NLS-2$
			String error = DelegatingPropertyService.getInstance().getStringProperty("com.privavik.pulse.client.profile.requires.updated.pulse", scope, "This profile cannot be installed because it requires updates to the Pulse libraries.  Please upgrade your Pulse libraries and try again."); //$NON-NLS-1$
			MultiStatus status = new MultiStatus("com.privavik.pulse2.client.common.exec", 42, error, null); //$NON-NLS-1$
			addPulseVersionStatus(current, scope, status);
			if (requiredVersions.getOmniRange().isIncluded(current)) {
				addRequiresPulseVersionStatus(blueprint, scope, status, range);
			}
			throw new CoreException(status);
		}
		
		Logger.getLogger(P2Bridge.class.getName()).info("Blueprint " + blueprint.getPrimaryID() + " requires Pulse version " + range); //$NON-NLS-1$ //$NON-NLS-2$
	}

	// Adds an error child naming the profile title and the range's minimum, for example Profile
	// Dev requires ... version 3.1.0 with the default message format.
	private void addRequiresPulseVersionStatus(ClientBlueprint blueprint, PropertyScope scope,
			MultiStatus status, VersionRange range) {
		String errorFormat = DelegatingPropertyService.getInstance().getStringProperty("com.privavik.pulse.client.profile.requires.pulse.version", scope, "Profile {0} requires Pulse version {1}"); //$NON-NLS-1$
		String error = MessageFormat.format(errorFormat, new Object[] {
				blueprint.getBranding().getTitle(), range.getMinimum().toString()  });
		addErrorStatus(error, status);
	}

	private void addPulseVersionStatus(Version current, PropertyScope scope, MultiStatus status) {
		String errorFormat = DelegatingPropertyService.getInstance().getStringProperty("com.privavik.pulse.client.current.pulse.version", scope, "Current Pulse version {0}"); //$NON-NLS-1$
		String error = MessageFormat.format(errorFormat, new Object[] { current });
		addErrorStatus(error, status);
	}

	private void addErrorStatus(String error, MultiStatus status) {
		Status subStatus = new Status(IStatus.ERROR, "com.privavik.pulse2.client.common.exec", error); //$NON-NLS-1$
		status.add(subStatus);
	}	
	
	// Returns the install folder of the blueprint's profile; the profile must exist.
	public static File getInstallDirectory(int type, ClientBlueprint blueprint) {
		IProfile profile = lookupProfile(blueprint);

		File profileDir = new File(profile.getProperty(IProfile.PROP_INSTALL_FOLDER));
		return profileDir;
	}	
	
	// Loads every repository the blueprint needs and returns a "uri: message" line for each that
	// failed. Bypass hosts are installed first so loading can use them. Unless offline or using
	// the offline installer, cached metadata of remote sites is refreshed. In-memory repositories
	// are then fully reset or only their local entries cleared. Metadata repositories load first,
	// then artifact repositories.
	public List<String> cacheRepositories(LauncherUser user, ClientBlueprint blueprint, SubMonitor progress) throws DisconnectedException, CoreException {
		
		long t1 = System.currentTimeMillis();
		
		enableDirectHostContributorIfNeeded(blueprint);

		progress.beginTask("Loading content from repositories...", 100); //$NON-NLS-1$
		progress.worked(20);
		ProvisioningContext context = getProvisioningContext(user, blueprint, new NullProgressMonitor());
		
		long t2 = System.currentTimeMillis();
		Logger.getLogger(P2Bridge.class.getName()).log(Level.INFO, "Getting provisioning context took " + (t2 - t1) + " ms"); //$NON-NLS-1$ //$NON-NLS-2$
		
		// With the offline installer enabled, remote metadata refresh is skipped and p2's size
		// check is turned off below.
		boolean useCache = OfflineInstallerBundleService.getInstance().isEnabled();
		if (DelegatingPropertyService.getInstance().getBooleanProperty("com.privavik.pulse.client.use.optimized.update.site.meta", new SystemOverrideScope(), true)) { //$NON-NLS-1$
			if (!useCache && !offline) { // refresh the cached meta of all remote sites
				Set<URI> uris = new HashSet<URI>();
				for (URI uri : P2Accessor.ProvisioningContext_getArtifactRepositories(context)) {
					if (PulseURIUtil.isRemote(uri))
						uris.add(PulseURIUtil.normalize(uri));
				}
				for (URI uri : P2Accessor.ProvisioningContext_getMetadataRepositories(context)) {
					if (PulseURIUtil.isRemote(uri))
						uris.add(PulseURIUtil.normalize(uri));
				}
				UpdateSitesCacheService.getInstance().refreshIfNeeded(uris.toArray(new URI[uris.size()]), forceMetaRefresh, progress.newChild(60));
			}
		}
		
		progress.worked(10);
		
		if (useCache) {
			// The system property is set for the whole JVM and not cleared here, so later
			// provisioning in this process also skips the size check.
			System.setProperty("eclipse.p2.skip.size.check", "true"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		
		IMetadataRepositoryManager metadataRepositoryManager = P2Provider.service(IMetadataRepositoryManager.class);
		IArtifactRepositoryManager artifactRepositoryManager = P2Provider.service(IArtifactRepositoryManager.class);
		
		URI[] artifactUris = P2Accessor.ProvisioningContext_getArtifactRepositories(context);
		// artifactUris is used only to size the remaining work below; the loading loop reads the
		// context's artifact repositories itself.
		if (artifactUris == null) {
			// fall back to all known repositories
			artifactUris = artifactRepositoryManager.getKnownRepositories(IRepositoryManager.REPOSITORIES_ALL);
		}

		// A full reset drops every in-memory repository so all metadata is read again; otherwise
		// only local repositories are cleared and the recently downloaded list is flushed.
		if (timeToResetCaches() || forceMetaRefresh) {
			// reset all in-memory repositories so that their meta data is loaded again
			P2Accessor.AbstractRepositoryManager_resetInMemoryRepos((AbstractRepositoryManager)metadataRepositoryManager);
			P2Accessor.AbstractRepositoryManager_resetInMemoryRepos((AbstractRepositoryManager)artifactRepositoryManager);
		} else {
			// flush the list of sites recently downloaded from p2
			UpdateSitesCacheService.getInstance().flushRecentlyDownloadedFromP2();
			
			// clear only the local in-memory repositories
			P2Accessor.AbstractRepositoryManager_clearLocalInMemoryRepos((AbstractRepositoryManager)metadataRepositoryManager);
			P2Accessor.AbstractRepositoryManager_clearLocalInMemoryRepos((AbstractRepositoryManager)artifactRepositoryManager);
		}
		
		List<String> failures = new ArrayList<String>();
		Set<URI> reachedSites = new HashSet<URI>();
		Set<URI> slowSites = new HashSet<URI>();
	
		URI[] metaDataUris = P2Accessor.ProvisioningContext_getMetadataRepositories(context);
		int TICKS=5;
		// Five units per metadata site and three per artifact site, for example 2 artifact and 3
		// metadata sites give 6 + 15 = 21 units.
		progress.setWorkRemaining((artifactUris.length*3) + (metaDataUris.length*TICKS));
		for (URI uri : metaDataUris) {
			t1 = System.currentTimeMillis();
			try {
				metadataRepositoryManager.loadRepository(uri, progress.newChild(TICKS));
				reachedSites.add(uri);
			} catch (Exception e) {
				e.printStackTrace();
				failures.add(URIUtil.toUnencodedString(uri) + ": " + e.getMessage()); //$NON-NLS-1$
				slowSites.add(uri);
			}
			t2 = System.currentTimeMillis();
			Logger.getLogger(P2Bridge.class.getName()).log(Level.INFO, "Loading meta for " + uri + " in " + (t2 - t1) + " ms"); //$NON-NLS-1$ //$NON-NLS-2$  //$NON-NLS-3$
			
		}

		int TIMES=3;
		for (URI uri : P2Accessor.ProvisioningContext_getArtifactRepositories(context)) {
			t1 = System.currentTimeMillis();
			try {
				IArtifactRepository repository = artifactRepositoryManager.loadRepository(uri, progress.newChild(TIMES));
				if (repository.isModifiable()) {
					// Modifiable artifact repositories get a download thread count: 1 when
					// offline, otherwise the eclipse.p2.artifact.max.threads system property,
					// defaulting to 4.
					repository.setProperty("eclipse.p2.max.threads", offline?"1" : System.getProperty("eclipse.p2.artifact.max.threads", "4")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				}
			} catch (Exception e) {
				// An artifact failure is listed only for sites not already seen as metadata sites,
				// so a site that also serves metadata is reported at most once.
				if (!reachedSites.contains(uri) && !slowSites.contains(uri)) {
					failures.add(URIUtil.toUnencodedString(uri) + ": " + e.getMessage()); //$NON-NLS-1$
				}
			}
			t2 = System.currentTimeMillis();
			Logger.getLogger(P2Bridge.class.getName()).log(Level.INFO, "Loading artifacts for " + uri + " in " + (t2 - t1) + " ms"); //$NON-NLS-1$ //$NON-NLS-2$  //$NON-NLS-3$
		}
		
		return failures;
	}	

	// Decides whether in-memory repositories need a full reset, only under the legacy metadata
	// policy. It returns true when a site download happened after the last reset or more than five
	// minutes (300000 ms) have passed, and records the current time. For example with a reset at
	// t=0 and no download, a call at t=200000 gives false and at t=300001 gives true.
	private boolean timeToResetCaches() {
		final long PULSE_TIME_TO_PURGE_CACHES = 1000 * 60 * 5;
		if (!UpdateSitesCacheService.getInstance().useLegacyMetaPolicy())
			return false;
		
		// access to lastFullMetaRefresh is not synchronized, so a purge may start more than once
		if (UpdateSitesCacheService.getTimeOfLastDownload() > lastFullMetaRefresh) {
			lastFullMetaRefresh = System.currentTimeMillis();
			return true;
		}
		
		if (System.currentTimeMillis() > (lastFullMetaRefresh + PULSE_TIME_TO_PURGE_CACHES)) {
			lastFullMetaRefresh = System.currentTimeMillis();
			return true;
		}
		return false;
	}

	private void enableDirectHostContributorIfNeeded(ClientBlueprint blueprint) {
		// check if we need to bypass some hosts
		final Set<String> hosts = getHostsToBypass(blueprint);
		// A contributor is installed only when hosts need bypassing and none exists yet, so the
		// first blueprint's host set stays in effect for later blueprints in this process.
		if (!hosts.isEmpty()) {
			if (!CommunicationsServices.hasDirectHostsDelegate()) {
				setupDirectHosts(hosts);
			}
		}
	}

	private void setupDirectHosts(final Set<String> hosts) {
		CommunicationsServices.setDirectHostsContributor(new IDirectHostsContributor() {
			@Override
			public boolean isDirectHost(String host) {
				// An IP address is first mapped to its hostname when a lookup succeeds; matching
				// is then exact and case-sensitive against the configured set.
				String hostname = IPHostnameLookup.getHostNameForIP(host);
				if (hostname != null) {
					host = hostname;
				}
				return hosts.contains(host);
			}
		});
	}
	 
	// Unions the bypass hosts listed in the blueprint properties of the base, dynamic, shared and
	// personal scopes.
	public static Set<String> getHostsToBypass(ClientBlueprint blueprint) {
		Set<String> hosts = new HashSet<String>();
		hosts.addAll(getHosts(getProperties(blueprint, ClientBlueprintRequirementScope.BASE)));
		hosts.addAll(getHosts(getProperties(blueprint, ClientBlueprintRequirementScope.DYNAMIC)));
		hosts.addAll(getHosts(getProperties(blueprint, ClientBlueprintRequirementScope.SHARED)));
		hosts.addAll(getHosts(getProperties(blueprint, ClientBlueprintRequirementScope.PERSONAL)));
		return hosts;
	}
	
	private static Set<String> getHosts(ClientBlueprintProperties props) {
		if (props == null)
			return new HashSet<String>();
		
		Set<String> hosts = new HashSet<String>();
		String list = props.getProperty(BYPASS_PROPERTY);
		if (list == null) {
			return hosts;
		}
		// Items are split at commas without trimming, so a, b yields a and " b"; empty items are
		// skipped.
		String[] items = list.split(LIST_SEPARATOR);
		for (int i = 0; i < items.length; i++) {
			String item = items[i];
			if (item != null && item.length() > 0)
				hosts.add(item);
		}
		return hosts;
	}
	
	// Returns the first properties requirement in the scope's sorted order, or null when the scope
	// has none.
	private static ClientBlueprintProperties getProperties(ClientBlueprint blueprint, ClientBlueprintRequirementScope scope) {
		ClientBlueprintProperties props = null;
		SortedSet<ClientBlueprintRequirement> requirements = blueprint.getRequirementsByScope(scope);
		for (ClientBlueprintRequirement requirement : requirements) {
			if (requirement instanceof ClientBlueprintProperties) {
				props = (ClientBlueprintProperties) requirement;
				break;
			}
		}
		return props;
	}
	
	// Finds the profile's root IU in four steps: an IU carrying the blueprint-root property, an IU
	// with that property set at profile level, an IU whose id equals the profile id, and finally
	// any IU whose id starts with the profile id prefix. When none of these finds one a
	// RuntimeException is thrown. With several matches in one step, the first in the query result
	// is returned.
	public static IInstallableUnit getProfileIU(final IProfile profile) {
		// first look for IU marked with root profile IU
		IQueryResult<IInstallableUnit> result = profile.query(new MatchQuery() {

			public boolean isMatch(Object candidate) {
				if (!(candidate instanceof IInstallableUnit))
					return false;

				IInstallableUnit iu = (IInstallableUnit) candidate;
				if ("com.poweredbypulse.blueprint-root-iu" == null) //$NON-NLS-1$
					return true;

				String result = iu
						.getProperty("com.poweredbypulse.blueprint-root-iu"); //$NON-NLS-1$
				return Boolean.toString(true).equals(result);
			}
		}, new NullProgressMonitor());

		if (!result.isEmpty())
			return result.iterator().next();

		result = profile.query(new MatchQuery() {

			public boolean isMatch(Object candidate) {
				if (!(candidate instanceof IInstallableUnit))
					return false;

				IInstallableUnit iu = (IInstallableUnit) candidate;
				if ("com.poweredbypulse.blueprint-root-iu" == null) //$NON-NLS-1$
					return true;

				String result = profile.getInstallableUnitProperty(iu,
						"com.poweredbypulse.blueprint-root-iu"); //$NON-NLS-1$
				return Boolean.toString(true).equals(result);
			}
		}, new NullProgressMonitor());

		if (!result.isEmpty())
			return result.iterator().next();

		// then look for IU that matches profile id
		IQueryResult<IInstallableUnit> query = profile.query(QueryUtil
				.createIUQuery(profile.getProfileId()),
				new NullProgressMonitor());
		if (!query.isEmpty()) {
			return query.iterator().next();
		}

		// else look for IU from Pulse
		query = profile.query(new MatchQuery() {

			public boolean isMatch(Object candidate) {
				if (!(candidate instanceof IInstallableUnit))
					return false;
				IInstallableUnit iu = (IInstallableUnit) candidate;
				return iu.getId().startsWith(
						"com.poweredbypulse.profile-"); //$NON-NLS-1$
			}
		}, new NullProgressMonitor());

		if (query.isEmpty()) {
			throw new RuntimeException("Could not locate root IU for " + profile.getProfileId()); //$NON-NLS-1$
		}

		if (!query.isEmpty()) {
			return query.iterator().next();
		}

		return null;
	}
	
	// Returns the profile's recorded version property, or 0.0.0 when the blueprint has no profile
	// or the property is empty.
	public String getLastVersion(ClientBlueprint blueprint) {
		IProfile profile = getProfile(blueprint);
		if (profile == null)
			return "0.0.0"; //$NON-NLS-1$
		
		String v = profile.getProperty("pulse.version"); //$NON-NLS-1$
		if (v == null || v.length() == 0)
			return "0.0.0"; //$NON-NLS-1$
		else
			return v;
	}

	// Returns the first registered profile flagged as the install profile, or null when there is
	// no registry or no such profile.
	public static IProfile getLauncherProfile() {
		IProfileRegistry r = P2Provider.service(IProfileRegistry.class);
		if (r == null)
			// no profile registry available
			return null;
		
		IProfile[] profiles = r.getProfiles();
		if (null != profiles) {
			for (IProfile profile : profiles) {
				String property = profile.getProperty("pulse.install.profile"); //$NON-NLS-1$
				if ("true".equals(property)) {//$NON-NLS-1$
					return profile;
				}
			}
		}
		return null;
	}
	
	// The result is the launcher profile's install folder whatever bundle id and version are
	// passed; without a launcher profile a warning is logged and null returned.
	public static String getCurrentInstallDirectory(String bundleId, String version) {
		IProfile profile = getLauncherProfile();
		if (profile == null) {
			Logger.getLogger(P2Bridge.class.getName()).log(Level.WARNING,
					"Could not determine current install directory.  Run the installer."); //$NON-NLS-1$
			return null;
		} else {
			return profile
					.getProperty(IProfile.PROP_INSTALL_FOLDER);
		}
	}
	// Maps a realm blueprint to its property scope by runtime type; the checks run in order and a
	// later match replaces an earlier one. Any other type gives null.
	public PropertyScope getBlueprintPropertyScope( IRealmBlueprint blueprint )
	{
		PropertyScope scope = null;
		if( blueprint instanceof RealmBlueprint )
			scope = new RealmBlueprintScope( (RealmBlueprint) blueprint );
		if( blueprint instanceof RealmCustomizedBlueprint )
			scope = new RealmCustomizedBlueprintScope(
					(RealmCustomizedBlueprint) blueprint );
		if( blueprint instanceof RealmMemberBlueprint )
			scope = new RealmMemberBlueprintScope(
					(RealmMemberBlueprint) blueprint );
		return scope;
	}

	@Deprecated
	public static IProfile getProfile( String profileId )
	{
		IProfileRegistry reg = P2Provider
				.service( IProfileRegistry.class );
		return reg.getProfile( profileId );
	}
	public void setOffline( boolean offline )
	{
		this.offline = offline;
	}
	
	public boolean isOffline()
	{
		return offline;
	}

	// Moves the profile's target-configuration groups to the newest version available for all of
	// them at once, then applies the change without the planner. Group names come from the
	// blueprint's exact IU requirements; the highest available version of each group is found, and
	// the lowest of those is the common target. It must differ from the installed configuration
	// version and not be below greaterThan. Operands remove outdated profile IUs and add the
	// missing ones, the engine runs directly, and the blueprint is persisted.
	public void updatePulseVersionInBlueprint( ClientBlueprint blueprint, LauncherUser launcherUser, Version greaterThan, IProgressMonitor monitor )
			throws CoreException
	{
		SubMonitor progress = SubMonitor.convert( monitor, new StringBuilder(
				"Updating " ).append( blueprint.getBranding().getTitle() )
				.toString(), 100 );
		
		ProvisioningContext ctx = getProvisioningContext( launcherUser, blueprint, new NullProgressMonitor() );
		
		IProfile profile = blueprint.getProfile();
		// A blueprint without a profile is left untouched.
		if( profile == null )
			return;

		progress.worked( 1 );

		//we get all requirements for the pulse groups
		IRequirement[] requirements = getRequiredCapabilities( blueprint );

		progress.worked( 1 );
		
		//collect the names of the pulse groups required by the blueprint
		VersionRange latestPulseCfgVersion = VersionRange.emptyRange;
		// Only IU requirements with a range whose name is recognized as a target-configuration
		// name are collected as group names.
		Set<String> groupNames = new HashSet<String>();
		for( IRequirement req : requirements )
			if( req instanceof IRequiredCapability )
			{
				IRequiredCapability ireq = (IRequiredCapability) req;
				if( ireq.getNamespace().equals( "org.eclipse.equinox.p2.iu" )
						&& ireq.getRange() != null && PulseUtil.isTargetCfgName( ireq.getName() ) )
				{
					//we should only have the latest pulse.cfg in the profile anyway
					//so just use the minimum of the requirements
					VersionRange latestPulseCfgRange = ireq.getRange();
					if( latestPulseCfgRange.getMaximum().compareTo( latestPulseCfgVersion.getMaximum() ) < 0 )
						latestPulseCfgVersion = latestPulseCfgRange;
					groupNames.add( ireq.getName() );
				}					
			}
		//now, we create the query to find the matching pulse.cfg
		LatestIUCollector collector = new LatestIUCollector();
		collector.addAll( profile.query( P2Provider.createTargetCfgQuery(), new NullProgressMonitor() ) );
		// Without a target-configuration IU in the profile there is nothing to move, and the
		// method returns quietly.
		if( collector.getLatestIU() == null ) //can't find pulse.cfg in the profile
			return;
		Version latestPulseCfgVer = collector.getLatestIU().getVersion();
		
		//we now want the greater version of the pulse groups, so we build a list
		String[] groups = groupNames.toArray( new String[groupNames.size()] );
		progress.worked( 5 );
		
		//time to gather the set of available units
		IInstallableUnit[] availableUnits = 
				P2Accessor.SimplePlanner_gatherAvailableInstallableUnits( null, new IInstallableUnit[0], ctx, new NullProgressMonitor() );
		// The available units are collected through the planner accessor for ctx, with no planner
		// instance and no extra IUs.
		progress.worked( 10 );
		
		IInstallableUnit[] pulseGroups = new IInstallableUnit[groups.length];		
		for( IInstallableUnit iu : availableUnits ) //we just find the highest of the groups available
		{
			String name = iu.getId();
			for( int i = 0; i < groups.length; i++ )
				if( name.equals( groups[i] ) )
				{
					if( pulseGroups[i] == null 
							|| iu.getVersion().compareTo( pulseGroups[i].getVersion() ) > 0 )
						pulseGroups[i] = iu;
				}
		}
		
		//a little sanity check that all is well
		Version latestCommonVersion = null;
		// Every group must be available; the target is the lowest of their highest versions, for
		// example groups at 2.3 and 2.1 give 2.1.
		for( int i = 0; i < pulseGroups.length; i++ )
		{
			IInstallableUnit unit = pulseGroups[i];
			if( unit == null ) //if a pulse group is missing, we really can't complete; something is odd in the state
				throw new IllegalStateException( new StringBuilder( "Could not find a match for group " ).append( groups[i] ).append( "; unable to continue" ).toString() );
			
			if( latestCommonVersion == null
					|| unit.getVersion().compareTo( latestCommonVersion ) < 0 ) //groups may be available at different versions,
						latestCommonVersion = unit.getVersion(); //so we take the lowest of the max versions
		}
		
		if( latestCommonVersion == null ) //a late check for the above
			throw new IllegalStateException( "Could not find a better version of the groups required; unable to proceed" );

		//check to see if we have a valid upgrade
		if( latestCommonVersion.equals( latestPulseCfgVer ) )
			//we already have the latest release; doing anything now will only cause confusion
			throw new IllegalStateException( 
					new StringBuilder( "Unable to find a newer version as required by your adminstrator, current version " )
					.append( latestCommonVersion.toString() )
					.append( " is latest; unable to proceed" )
					.toString());
		// The target must differ from the installed version and not be below greaterThan, for
		// example greaterThan 2.0 and a target 1.9 throw.
		if( latestCommonVersion.compareTo( greaterThan ) < 0 )
			//we found a lower version; doing anything now is a downgrade!
			throw new IllegalStateException( 
					new StringBuilder( "Unable to find a newer version as required by your adminstrator, only found " )
					.append( latestCommonVersion.toString() )
					.append( "; unable to proceed" )
					.toString());
		
		progress.worked( 3 );
		
		//now we want all the units that we need to install/update to work with our version of pulse.cfg
		Set<IInstallableUnit> iusToInstall = new HashSet<IInstallableUnit>();
		// With several groups, the configuration IUs named by the collector must all be found at
		// exactly the common version; one group is taken as it is.
		if( pulseGroups.length > 1 )
		{
			Set<String> namesToFind = new HashSet<String>( collector.getNames() );
			for( IInstallableUnit iu : availableUnits )
			{
				if( namesToFind.contains( iu.getId() ) 
						&& latestCommonVersion.equals( iu.getVersion() ) )
				{
					namesToFind.remove( iu.getId() );
					iusToInstall.add( iu );
					if( namesToFind.isEmpty() )
						break;
				}
			}
			if( !namesToFind.isEmpty() ) //somehow we couldn't find all the updates which pulse.cfg suggests we should
				throw new IllegalStateException( "Unable to find a consistent set of Pulse software to install; unable to proceed" );
		}
		else //quick short cut for a single group
			iusToInstall.add( pulseGroups[0] );
		
		Set<IRequiredCapability> membersToInstall = new HashSet<IRequiredCapability>();
		Map<String, IInstallableUnit> iusFound = new HashMap<String, IInstallableUnit>();
		//time to figure out all the IUs in the iusToInstall set
		for( IInstallableUnit iu : iusToInstall )
		{
			iusFound.put( iu.getId(), iu );
			for( IRequirement req : iu.getRequirements() )
				if( req instanceof IRequiredCapability )
				{
					IRequiredCapability preq = (IRequiredCapability) req;
					// Only exact-version requirements are followed, for example [1.2.0,1.2.0] but
					// not [1.0,2.0), since those name the precise member versions that belong with
					// the groups.
					if( preq.getRange().getMinimum().equals( preq.getRange().getMaximum() ) )
						//exact version requirements only
						membersToInstall.add( preq );
				}
		}
		//find IUs for all the members we know we need to install
		progress.worked( 1 );
		final TypedCollector<IInstallableUnit> iuFragments = new TypedCollector<IInstallableUnit>();
		AnyRequirementQuery q = P2Provider.createIUsForRequirementsQuery( membersToInstall );
		for( IInstallableUnit iu : availableUnits )
		{
			if( q.isMatch( iu ) )
			{
				iusFound.put( iu.getId(), iu ); //we may fail up ahead if these IUs are strange
				if( iu instanceof IInstallableUnitFragment )
					iuFragments.accept( iu );
			}
		}
		
		progress.worked( 1 );
		// Fragments already in the profile are added so removals can be wrapped with the fragments
		// they were installed with.
		iuFragments.addAll( profile.query( P2Provider.createSimpleIUFragmentQuery(), new NullProgressMonitor() ) );
		final List<InstallableUnitOperand> operands = new ArrayList<InstallableUnitOperand>();
		final Set<IInstallableUnit> iusStillToInstall = new HashSet<IInstallableUnit>( iusFound.values() );
		// The query only visits profile IUs; isMatch always returns false and builds removal
		// operands as a side effect.
		profile.query( new MatchQuery() {

			@Override
			public boolean isMatch(Object candidate) {
				if( !(candidate instanceof IInstallableUnit ))
					return false;
				IInstallableUnit iu = (IInstallableUnit) candidate;
				//we want to remove all IUs from the profile which are pulse groups or those secondary IUs found that need to be on the same version
				//as the pulse groups, basically anything outdated
				IInstallableUnit newIU = iusFound.get( iu.getId() );
				// Profile IUs that are neither target-configuration IUs nor replaced by a found id
				// stay untouched.
				if( !PulseUtil.isTargetCfgName( iu.getId() ) && newIU == null )
					return false; //we have this in the profile, but it did not appear in anything we need to uninstall
				
				// An IU already installed at the found version needs no operand and is dropped
				// from the install set; an outdated one is removed, with its fragment attached
				// unless it is a fragment itself.
				if( iu.equals( newIU ) ) //we already have this matching version, so, not need to install it!
					iusStillToInstall.remove( newIU );
				else if( iu instanceof IInstallableUnitFragment )
					operands.add( new InstallableUnitOperand( iu, null ) ); //an outdated fragment is removed as is
				else //an outdated IU is removed with its fragment attached
				{
					operands.add( new InstallableUnitOperand( attachFragment( iu, iuFragments.toSet() ), null ) );
				}
				return false;
			}}, new NullProgressMonitor() );
		//the iusStillToInstall are units we actually want to add for the first time
		for( IInstallableUnit iu : iusStillToInstall )
		{
			// Whatever was not already installed is added, non-fragment IUs wrapped with their
			// best-fitting fragment.
			if( iu instanceof IInstallableUnitFragment )
				operands.add( new InstallableUnitOperand( null, iu ) );
			else 
				operands.add( new InstallableUnitOperand( null, 
						attachFragment( iu, iuFragments.toSet() ) ) );						
		}
		
		if( operands.isEmpty() )
			throw new IllegalStateException( "Expected to find a set of operands to update the blueprint but none found; unable to proceed" );
				
		progress.worked( 1 );
		
		final IEngine engine = P2Provider.service( IEngine.class );
		
		progress.setWorkRemaining( 40 );
		// The plan is built directly from the operands with OK status, so the engine applies
		// exactly these changes without a planner resolve.
		IStatus status = engine.perform( new ProvisioningPlan( Status.OK_STATUS, profile, operands.toArray( new Operand[operands.size()] ), ctx, null ), 
				new PulseDefaultPhaseSet( extractArtifactIDsToNotValidate( blueprint.getPropertyScope() ), fullValidate, new Phase[] {
						new PulsePostConfigure( 5, blueprint, this )  
				}), progress.newChild( 39 ) );
		if( status.matches( IStatus.ERROR | IStatus.CANCEL ) )
			throw new CoreException( status );
		
		blueprint.persist(progress.newChild( 1 ) ); 
	}

	protected IInstallableUnit attachFragment( IInstallableUnit iu,
			Collection<? extends IInstallableUnit> fragments )
	{
		//pick the fragment whose host requirements are all satisfied and which has the most of them
		int bestSize = 0;
		// Only fragments whose host requirements are all satisfied qualify; the one with the most
		// host requirements wins and ties keep the first found. For example a fragment with two
		// satisfied host requirements beats one with three where one fails. With no fitting
		// fragment the IU is still wrapped as resolved with no fragments.
		IInstallableUnitFragment bestFragment = null;
		for( IInstallableUnit fragment : fragments )
		{
			if( !( fragment instanceof IInstallableUnitFragment))
				continue;
			IInstallableUnitFragment prospect = (IInstallableUnitFragment) fragment;
			int size = 0;
			boolean success = true;
			for( IRequirement req : prospect.getHost() )
			{
				if( !iu.satisfies( req ) )
				{
					success = false;
					break;
				}
				else
					size++;
			}
			if( success && size > bestSize )
			{
				bestFragment = prospect;
				bestSize = size;
			}
		}
		if( bestFragment != null )
			return MetadataFactory.createResolvedInstallableUnit( iu, new IInstallableUnitFragment[] { bestFragment } );
		return MetadataFactory.createResolvedInstallableUnit( iu, new IInstallableUnitFragment[0] );
	}
	public void setForceMetaRefresh( boolean forceMetaRefresh )
	{
		this.forceMetaRefresh = forceMetaRefresh;
	}
	public void setFullValidate( boolean fullValidate )
	{
		this.fullValidate = fullValidate;
	}
	
	// Returns the artifact ids whose validation is skipped, split at commas without trimming, for
	// example a,b gives [a, b]; null when the property is unset or empty.
	public static String[] extractArtifactIDsToNotValidate( PropertyScope scope )
	{
		String listCommaDelimited = DelegatingPropertyService.getInstance().getStringProperty(
				"com.privavik.pulse.client.download.skip.validation.for.artifact.ids", scope, null);
		if (listCommaDelimited == null || listCommaDelimited.length() == 0)
		{
			return null;
		}
		String[] artifactIDs = listCommaDelimited.split(","); //$NON-NLS-1$
		return artifactIDs;
	}
	
	// Sends a usage metric for the blueprint in the background. The installer version is the
	// profile's internal value, then its public value, then unknown. With active connection
	// settings the request goes through the communications service; otherwise a direct connection
	// to the configured server URL is used. A null blueprint is only logged.
	public void trackMetric( ClientBlueprint blueprint, BlueprintUsageLog.Metric metric )
	{
		if( blueprint == null )
		{
			Logger.getLogger( P2Bridge.class.getName() ).log( 
					Level.INFO, "Unable to track usage metric; blueprint is unknown" );
			return;
		}
		
		String handShakeID = PulseClientProperties.getProperty( "pulse.handshake.id" );
		
		IProfile profile = blueprint.getProfile();
		String installerVersion = null;
		if( profile != null )
		{
			installerVersion = profile.getProperty( "com.privavik.pulse.installer.version.internal" );
			if (installerVersion == null)
				installerVersion = profile.getProperty( "com.privavik.pulse.installer.version.public" );
		}
		if( installerVersion == null )
			installerVersion = "unknown";
		
		if( CommunicationsServices.getActiveSettings() != null )
			trackMetricWhenOnline( blueprint, metric.getDBValue(), handShakeID, installerVersion );
		else
			trackMetricWhenOffline( blueprint, metric.getDBValue(), handShakeID, installerVersion );
	}

	private void trackMetricWhenOnline( ClientBlueprint blueprint, int metricNum, final String handshake, final String version )
	{
		try
		{
			AbstractConnectionSettings settings = CommunicationsServices.getActiveSettings();
			String urlStr = URIUtil.toUnencodedString( settings.getServerURI() );
			// The server URL loses one trailing slash before the fixed action path and the
			// handshake, blueprint, metric and version parameters are appended; the values are
			// appended without URL encoding, and the user id only when it is above zero.
			urlStr = new StringBuilder( String.valueOf( urlStr ).replaceFirst( "/$", "" ) ).append( "/pulse/action/et2?hs=" ).append( handshake ).append( "&bp=" ).append( blueprint.getPrimaryID() )
				.append( "&met=" ).append( metricNum ).append( "&v=" ).append( version ).toString();
			if( blueprint.getUserID() > 0 )
				urlStr = new StringBuilder( urlStr ).append( "&uid=" ).append( blueprint.getUserID() ).toString();
			final URI url = HostnameReplacementServices.replaceHostnameIfNeeded( URIUtil.fromString( urlStr ) );
			// A daemon thread sends the request and reads the body to its end, so provisioning
			// never waits and the thread cannot keep the JVM alive; failures are logged at INFO.
			final Thread thread = new Thread( new Runnable() {
				@Override
				public void run()
				{
					try
					{
						InputStream is = CommunicationsServices.getContents( url, settings, null, new NullProgressMonitor() );
						
						try
						{
							byte buf[] = new byte[16384];
							while( is.read( buf ) >= 0 );
						}
						finally
						{
							is.close();
						}
					}
					catch( Exception e )
					{
						Logger.getLogger( P2Bridge.class.getName() ).log( 
								Level.INFO, "Unable to track usage metric; skipping operation", e );
					}
				}} );
			thread.setDaemon( true );
			thread.start();
		}
		catch( Exception e )
		{
			Logger.getLogger( P2Bridge.class.getName() ).log( 
					Level.INFO, "Unable to track usage metric; skipping operation", e );
		}
	}

	// Same request as trackMetricWhenOnline, but the server URL comes from the client properties
	// and the connection bypasses every proxy.
	private void trackMetricWhenOffline( ClientBlueprint blueprint, int metricNum, final String handshake, final String version )
	{
		try
		{
			String urlStr = PulseClientProperties.getProperty( "com.privavik.pulse.common.server.url" );
			
			urlStr = new StringBuilder( String.valueOf( urlStr ).replaceFirst( "/$", "" ) ).append( "/pulse/action/et2?hs=" ).append( handshake ).append( "&bp=" ).append( blueprint.getPrimaryID() )
				.append( "&met=" ).append( metricNum ).append( "&v=" ).append( version ).toString();
			if( blueprint.getUserID() > 0 )
				urlStr = new StringBuilder( urlStr ).append( "&uid=" ).append( blueprint.getUserID() ).toString();
			final URL url = URIUtil.toURL( HostnameReplacementServices.replaceHostnameIfNeeded( URIUtil.fromString( urlStr ) ) );
			final Thread thread = new Thread( new Runnable() {
				@Override
				public void run()
				{
					try
					{
						HttpURLConnection connection = (HttpURLConnection) url.openConnection( Proxy.NO_PROXY );
						try
						{
							connection.connect();
							// A non-200 code is only logged; reading the body afterwards throws
							// for error codes, and that exception is logged by the catch below.
							if( connection.getResponseCode() != HttpURLConnection.HTTP_OK )
							{
								Logger.getLogger( P2Bridge.class.getName() ).log( 
										Level.INFO, "Unable to track usage metric; received response code {0}", connection.getResponseCode() );
							}
							InputStream is = connection.getInputStream();
							try
							{
								byte buf[] = new byte[16384];
								while( is.read( buf ) >= 0 );
							}
							finally
							{
								is.close();
							}
						}
						finally
						{
							connection.disconnect();
						}
					}
					catch( Exception e )
					{
						Logger.getLogger( P2Bridge.class.getName() ).log( 
								Level.INFO, "Unable to track usage metric; skipping operation", e );
					}
				}} );
			thread.setDaemon( true );
			thread.start();
		}
		catch( Exception e )
		{
			Logger.getLogger( P2Bridge.class.getName() ).log( 
					Level.INFO, "Unable to track usage metric; skipping operation", e );
		}
	}
}
