package com.privavik.pulse.tools.installer.builder;

import com.privavik.pulse.client.common.shortcut.IPlatformServices;
import com.privavik.pulse.client.common.shortcut.PlatformServices;
import org.eclipse.core.runtime.URIUtil;
import com.privavik.pulse.installer.model.IInstallerConstants;
import com.privavik.pulse.installer.model.MAddonCapabilities;
import com.privavik.pulse.installer.model.MArtifacts;
import com.privavik.pulse.installer.model.MBlueprintFromCatalog;
import com.privavik.pulse.installer.model.MBlueprintFromInstaller;
import com.privavik.pulse.installer.model.MCategory;
import com.privavik.pulse.installer.model.MCategorySoftware;
import com.privavik.pulse.installer.model.MEclipseTarget;
import com.privavik.pulse.installer.model.MFootprint;
import com.privavik.pulse.installer.model.MFootprintContents;
import com.privavik.pulse.installer.model.MFootprintContentsChmod;
import com.privavik.pulse.installer.model.MFootprintContentsExclude;
import com.privavik.pulse.installer.model.MHostedAt;
import com.privavik.pulse.installer.model.MIncludeOptionalSoftware;
import com.privavik.pulse.installer.model.MInstallBlueprint;
import com.privavik.pulse.installer.model.MInstallEclipsePlugin;
import com.privavik.pulse.installer.model.MInstallerDefinition;
import com.privavik.pulse.installer.model.MLineup;
import com.privavik.pulse.installer.model.MLinuxSupportedPlatform;
import com.privavik.pulse.installer.model.MMacSupportedPlatform;
import com.privavik.pulse.installer.model.MOptionalSoftware;
import com.privavik.pulse.installer.model.MParameters;
import com.privavik.pulse.installer.model.MPreset;
import com.privavik.pulse.installer.model.MPresetSoftware;
import com.privavik.pulse.installer.model.MProfileSettings;
import com.privavik.pulse.installer.model.MRequirement;
import com.privavik.pulse.installer.model.MSoftware;
import com.privavik.pulse.installer.model.MSupportedPlatforms;
import com.privavik.pulse.installer.model.MUpdateSite;
import com.privavik.pulse.installer.model.MWindowsSupportedPlatform;
import com.privavik.pulse.tools.installer.internal.InstallerToolsActivator;
import com.privavik.pulse.tools.installer.model.BuildRequest;
import com.privavik.pulse2.client.common.eclipseaccess.P2Accessor;
import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;
import com.privavik.pulse2.client.common.launcher.internal.DefaultLocalEnvironment;
import com.privavik.pulse2.client.common.launcher.model.LauncherUser;
import com.privavik.pulse2.client.common.p2.IUCollector;
import com.privavik.pulse2.client.common.p2.P2Bridge;
import com.privavik.pulse2.client.common.provisioning.ClientBlueprintServices;
import com.privavik.pulse2.client.common.provisioning.ClientCatalogServices;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintBranding;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintProperties;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRelatedSoftware;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequiredCapability;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequiredSoftware;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirement;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintUpdateSite;
import com.privavik.pulse2.client.common.provisioning.blueprint.IClientBlueprintMeta;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalog;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalogSoftware;
import com.privavik.pulse2.client.common.provisioning.internal.services.ClientBlueprintPendingDeltas;
import com.privavik.pulse2.client.common.provisioning.internal.services.ClientBlueprintServerLookup;
import com.privavik.pulse2.client.common.provisioning.internal.services.ClientBlueprintSnapshot;
import com.privavik.pulse2.client.updatesite.injector.UpdateSitesCacheService;
import com.privavik.pulse2.common.util.BinarySignatureService;
import com.privavik.pulse2.model.Realm;
import com.privavik.pulse2.model.RealmBlueprint;
import com.privavik.pulse2.tools.bundlercp.BundleRCPTools;
import com.privavik.pulse2.tools.bundlercp.BundleResult;
import com.privavik.pulse2.tools.bundlercp.MissingProductIDException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.equinox.internal.p2.artifact.repository.simple.SimpleArtifactRepository;
import org.eclipse.equinox.internal.p2.engine.InstallableUnitOperand;
import org.eclipse.equinox.internal.p2.engine.Operand;
import org.eclipse.equinox.internal.p2.engine.ProvisioningPlan;
import org.eclipse.equinox.internal.p2.extensionlocation.ExtensionLocationMetadataRepositoryFactory;
import org.eclipse.equinox.internal.p2.metadata.ArtifactKey;
import org.eclipse.equinox.internal.p2.metadata.IRequiredCapability;
import org.eclipse.equinox.internal.p2.metadata.repository.MetadataRepositoryIO;
import org.eclipse.equinox.p2.core.ProvisionException;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.IProfileRegistry;
import org.eclipse.equinox.p2.engine.IProvisioningPlan;
import org.eclipse.equinox.p2.engine.ProvisioningContext;
import org.eclipse.equinox.p2.metadata.IArtifactKey;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.IProvidedCapability;
import org.eclipse.equinox.p2.metadata.IRequirement;
import org.eclipse.equinox.p2.metadata.MetadataFactory;
import org.eclipse.equinox.p2.metadata.MetadataFactory.InstallableUnitDescription;
import org.eclipse.equinox.p2.metadata.Version;
import org.eclipse.equinox.p2.metadata.VersionRange;
import org.eclipse.equinox.p2.planner.IPlanner;
import org.eclipse.equinox.p2.planner.IProfileChangeRequest;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.equinox.p2.repository.artifact.ArtifactDescriptorQuery;
import org.eclipse.equinox.p2.repository.artifact.IArtifactDescriptor;
import org.eclipse.equinox.p2.repository.artifact.spi.ArtifactDescriptor;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepository;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepositoryManager;
import org.eclipse.maynstall.model.core.IModelContext;
import org.eclipse.maynstall.model.core.ModelContext;

/**
 * Resolves the install profile for an installer build in two phases. First,
 * generateOrLookupSnapshot builds blueprint snapshots and a p2 provisioning context from a catalog
 * blueprint, an installer lineup, a footprint, or an extends-from-catalog definition. Then
 * resolveProfilePlan runs the p2 planner once per platform and merges the results. All outcomes
 * are written into the shared content object rather than returned.
 */
public class ProfileResolutionService extends AbstractResolutionService implements
        IInstallerConstants {
    /**
     * The builder whose state is being modified.
     */
    private AbstractInstallerBuilder builder;

    private final String OFFLINE_PROPERTIES_BUNDLE_ID = "com.privavik.pulse2.common.properties.offline";

    /**
     * Constructor to collect the context of this profile resolution process.
     * 
     * @param builder
     *            the builder whose state is being modified
     * @param request
     *            the incoming request
     * @param content
     *            shared content state
     */
    ProfileResolutionService(AbstractInstallerBuilder builder,
            BuildRequest request, AbstractInstallerBuilder.CommonContent content) {
        super(request, content);

        this.builder = builder;
    }

    String[] resolveProfilePlan(String os, String[] platforms,
            IProgressMonitor mon) {
        // With no platforms, the error is recorded and null is returned, since platforms is null
        // here.
        if (platforms == null) {
            request.getResult()
                    .addError("The profile is not supported for this OS");
            return platforms;
        }
        // The fixed steps use 12 work units (1 + 1 + 9 + 1) and each platform plan uses 100. For
        // example, three platforms give 312.
        SubMonitor sub = SubMonitor.convert(mon,
                12 + platforms.length * 100);

        IClientBlueprintMeta snapshot = content.profileResolveSnapshot;
        if (snapshot == null) {
            request.getResult()
                    .addError(
                            "Cannot resolve profile: no client blueprint meta found");
            return platforms;
        }

        MInstallBlueprint blueprint = request
                .getDefinitionWithoutDefaults().getInstallDefinition()
                .getProfile().getBlueprint();
        // Every blueprint except an installer footprint counts as from the server and gets a
        // placeholder metadata IU. When there is no catalog blueprint, the installer blueprint
        // must be present, because it is dereferenced without a check.
        boolean fromServer = blueprint.getBlueprintFromCatalog() != null
                || blueprint.getBlueprintFromInstaller().getLineup() != null
                || blueprint.getBlueprintFromInstaller()
                        .getExtendsFromCatalog() != null;

        // gather the list of all resolved software from all platforms that have
        // a resolution, sorted by ID and version
        Set<IInstallableUnit> ius = new TreeSet<IInstallableUnit>(
                new Comparator<IInstallableUnit>() {
                    // Two plans that pick the same ID and version collapse to one entry. For
                    // example, a bundle at 1.0 resolved for both win32 and linux is kept once.
                    public int compare(IInstallableUnit o1,
                            IInstallableUnit o2) {
                        int x = o1.getId().compareTo(o2.getId());
                        if (x != 0)
                            return x;
                        return o1.getVersion().compareTo(o2.getVersion());
                    }
                });
        IInstallableUnit rootIU = null;

        try {
            URI pulseServer = request.getDefinitionWithoutDefaults()
                    .getRuntimeSettings().getPulseServer().toURI();
            P2Bridge bridge = new P2Bridge(new DefaultLocalEnvironment(pulseServer));
            LauncherUser user = new LauncherUser(-1, null, new HashSet(),
                    true);

            // keep the extra IUs so that they can be restored after the
            // profile IUs have been retrieved
            List<IInstallableUnit> extraIUs = new ArrayList<IInstallableUnit>(
                    content.profileProvContext
                            .getExtraInstallableUnits());
            // Both lookups run against the same provisioning context and before the saved extra
            // IUs are put back. Restoring afterwards keeps the context's own extra IUs, and the
            // resolve IUs are appended to them next.
            IInstallableUnit[] resolveProfileIUs = bridge.getIUs(user,
                    snapshot, sub.newChild(1), false,
                    content.profileProvContext, null);
            IInstallableUnit[] profileIUs = bridge.getIUs(user,
                    content.profileSnapshot, sub.newChild(1),
                    false, content.profileProvContext, null);

            // now put back the extra IUs
            content.profileProvContext.setExtraInstallableUnits(extraIUs);

            // The root is the IU marked with the p2 root type property. If several are marked, the
            // last one wins. rootIU, from the profile snapshot, supplies the requirements carried
            // into the real metadata IU.
            for (IInstallableUnit profileIU : profileIUs) {
                // keep track of the root profile IU
                if ("true".equals(profileIU
                        .getProperty("org.eclipse.equinox.p2.type.root")))
                    rootIU = profileIU;
            }

            IInstallableUnit rootProfileIU = null;
            // rootProfileIU, from the resolve snapshot, is what the planner is asked to install.
            // Every resolve IU is also offered to the planner as an extra IU.
            for (IInstallableUnit profileResolveIU : resolveProfileIUs) {
                if ("true".equals(profileResolveIU
                        .getProperty("org.eclipse.equinox.p2.type.root")))
                    rootProfileIU = profileResolveIU;

                content.profileProvContext.getExtraInstallableUnits().add(
                        profileResolveIU);
            }

            // refresh the cache of the metadata repositories if needed
            URI[] repos = P2Accessor
                    .ProvisioningContext_getMetadataRepositories(content.profileProvContext);
            // The refresh runs before the repositories are queried below, so the collected IUs
            // reflect the cache refresh policy.
            UpdateSitesCacheService.getInstance().refreshIfNeeded(repos,
                    false, sub.newChild(9));

            // Build request IUs for the profile context to include all available
            // local IUs
            List<IInstallableUnit> requestIUs = content.profileProvContext
                    .getExtraInstallableUnits();
            SubMonitor thesub = sub.newChild(1);
            thesub.beginTask("", repos.length*2);
            // All IUs from every reachable metadata repository become extra IUs, except those that
            // provide a "pulse.oneinstall" capability. A repository that fails to load is skipped
            // without any error or warning.
            for (URI uri : repos)
                try {
                    IMetadataRepositoryManager mrm = P2Provider
                            .service(IMetadataRepositoryManager.class);
                    IMetadataRepository repository = mrm.loadRepository(uri,
                            sub.newChild(1));
                    for (IInstallableUnit iu : repository.query(
                            QueryUtil.ALL_UNITS, thesub.newChild(1)).toSet()) {
                        // Do not include IUs that are formatted as
                        // OneInstall meta-data format.
                        boolean temp = false;
                        for (IProvidedCapability capability : iu
                                .getProvidedCapabilities()) {
                            if (capability.getNamespace().equals(
                                    "pulse.oneinstall")) //$NON-NLS-N$
                                temp = true;
                        }
                        if(!temp) {
                            requestIUs.add(iu);
                        }
                    }
                } catch (Exception e) {
                    // repositories that cannot be loaded are skipped
                }
            // Any error recorded in the result so far ends resolution with null rather than the
            // platform array, including errors from steps before this method. Callers must accept
            // a null return.
            if (request.getResult().hasErrors())
                return null;

            // add a placeholder metadata IU for the root IU to resolve against
            if (fromServer) {
                IInstallableUnit iu;

                // The lineup placeholder carries the final metadata IU ID for this OS. The other
                // placeholder carries a fixed ID that is replaced after planning.
                if (content.profileUseLineupIU)
                    iu = createPlaceholderMetadataIUForLineup(rootProfileIU,
                            os);
                else
                    iu = createPlaceholderMetadataIU(rootProfileIU);

                requestIUs.add(iu);
            }

            // null out the provisioning context repos: given that we gather the
            // IUs ourselves, we actually do not want to rely on server
            content.profileProvContext.setMetadataRepositories(new URI[0]);

            // resolve each configuration separately so that we can:
            // 1. generate an independent plan (crisp reporting per platform)
            // 2. merge all of the independent plans together into a single
            // solution that suits the installer, not just a list of plans
            Map<String, IStatus> failingPlatforms = new TreeMap<String, IStatus>();
            // Each platform gets its own temporary profile and plan. A failure on one platform is
            // reported against that platform, and the IUs of the successful plans are unioned into
            // ius.
            List<String> buildablePlatforms = new ArrayList<String>();
            for (String config : platforms) {
                long startTime = (request.isTimingStatistics() ? System
                        .currentTimeMillis() : 0);
                // The temporary profile is removed in the finally block whether planning succeeds,
                // fails or is skipped by continue.
                IProfile p = createTemporaryProfile(
                        content.installerTargetDirectory, config);
                try {
                    IPlanner planner = P2Provider
                            .service(IPlanner.class);

                    IProfileChangeRequest cr = P2Accessor
                            .IProfileChangeRequest_new(p);
                    cr.add(rootProfileIU);
                    IProvisioningPlan pPlan = planner.getProvisioningPlan(cr,
                            content.profileProvContext, sub.newChild(100));
                    // Only the internal ProvisioningPlan exposes getOperands, so any other plan
                    // implementation is handled as no plan.
                    ProvisioningPlan plan = ((pPlan instanceof ProvisioningPlan) ? (ProvisioningPlan) pPlan
                            : null);

                    // A plan that is not OK has its status recorded and is excluded from the
                    // merged IU set and from the returned platforms.
                    if (plan == null || !plan.getStatus().isOK()) {
                        failingPlatforms.put(config, plan.getStatus());
                        continue;
                    }
                    buildablePlatforms.add(config);

                    // combine all of the IUs from this plan into the whole
                    // that is being built by all plans
                    for (Operand operand : plan.getOperands()) {
                        // Only IU operands are merged. For these, second() is the IU state after
                        // the change, which is the unit being installed.
                        if (operand instanceof InstallableUnitOperand) {
                            IInstallableUnit iu = ((InstallableUnitOperand) operand)
                                    .second();
                            ius.add(iu);
                        }
                    }
                } finally {
                    IProfileRegistry reg = P2Provider
                            .service(IProfileRegistry.class);
                    reg.removeProfile(p.getProfileId());
                }
                if (request.isTimingStatistics()) {
                    request.getResult().addTiming(
                            System.currentTimeMillis() - startTime,
                            "resolve for " + config);
                }
            }

            // When every platform fails, each failure is reported under its own platform name, and
            // the original array is returned. profileResolvedIUs is left untouched in this case.
            if (buildablePlatforms.isEmpty()) {
                for (Map.Entry<String, IStatus> entry : failingPlatforms
                        .entrySet()) {
                    request.getResult().add(
                            new MultiStatus("com.privavik.pulse.tools.installer",
                                    0, new IStatus[] { entry.getValue() },
                                    "Resolution failed on [" + entry.getKey() + "]",
                                    null));
                }

                // maybe this is ok - the caller may simply fill some sort of
                // default
                return platforms;
            }

            // On partial failure the warning names both groups, and only the buildable platforms
            // are returned. For example, {win32, linux} with linux failing returns {win32}.
            if (!failingPlatforms.isEmpty()) {
                request.getResult().addWarning(
                        "Successfully resolved software for "
                                + buildablePlatforms
                                + "; however, the following platform(s) could not be built "
                                + failingPlatforms.keySet()
                                + ". Confirm that you have exported for all the platforms that you wish to build installers for. Installer building will continue on using the available platforms.");

                // rewrite the platforms
                platforms = buildablePlatforms.toArray(new String[buildablePlatforms.size()]);
            }
        } catch (CoreException e) {
            // On an exception the status is recorded and the original platforms are returned.
            // profileResolvedIUs is not updated.
            request.getResult().add(e.getStatus());
            return platforms;
        } catch (Exception e) {
            request.getResult().addError("Unable to resolve profile", e);
            return platforms;
        }

        // The array is ordered by ID and then version, as the TreeSet comparator defines.
        content.profileResolvedIUs = ius
                .toArray(new IInstallableUnit[ius.size()]);

        // replace the placeholder metadata IU with the real one
        if (fromServer) {
            boolean found = false;
            // The first resolved IU whose ID starts with "pulse.onemeta." is taken to be the
            // placeholder added before planning. It is replaced in place, so the array keeps its
            // length and sort slot. The break ends the scan after that first match, even when
            // writing the manifest failed.
            for (int i = 0; i < content.profileResolvedIUs.length && !found; i++) {
                if (content.profileResolvedIUs[i].getId().startsWith(
                        "pulse.onemeta.")) {
                    try {
                        // The suffix comes from the platform list as possibly narrowed above, so
                        // dropping failed platforms can turn an "os.arch" suffix into a plain "os"
                        // one.
                        String[] suffixParts = createMetaSuffix(platforms);

                        String oneInstallProvidesName = null;
                        String profileMetadataIUID;
                        // In lineup mode the ID is base + "." + os, the same ID the lineup
                        // placeholder and the snapshot requirement use. Otherwise it is
                        // "pulse.onemeta." + the root IU's oneinstall name + "." + suffix; for
                        // example, a name "x" on a single win32 x86 build gives
                        // "pulse.onemeta.x.win32.x86".
                        if (content.profileUseLineupIU)
                            profileMetadataIUID = content.profileMetadataIUIDBase
                                    + "." + os;
                        else {
                            oneInstallProvidesName = inferPlaceholderProvidesName(rootIU);
                            profileMetadataIUID = "pulse.onemeta."
                                    + oneInstallProvidesName + "."
                                    + suffixParts[0];
                        }

                        IInstallableUnit real = generateRealMetadataIU(
                                suffixParts[1], profileMetadataIUID,
                                oneInstallProvidesName,
                                content.profileResolvedIUs, rootIU);
                        content.profileMetadataIU = real;
                        content.profileResolvedIUs[i] = real;
                        found = true;
                    } catch (IOException e) {
                        request.getResult().addError(
                                "Unable to create manifest for profile", e);
                    }
                    break;
                }
            }

            // found stays false both when no placeholder was resolved and when building the real
            // IU threw, so the warning is also added after the manifest error.
            if (!found)
                request
                        .getResult()
                        .addWarning(
                                "The profile resolution does not include a OneInstall metadata IU; in-product updates may not be fully functional");

            // if requested, remap the profile for external consumption (this
            // wires in the metadata and the lineup IU)
            if (content.profileUseLineupIU) {
                long startTime = (request.isTimingStatistics() ? System
                        .currentTimeMillis() : 0);
                // switchToLineupIU replaces profileResolvedIUs and both snapshots with the
                // lineup-based versions.
                switchToLineupIU(os);
                if (request.isTimingStatistics())
                    request.getResult().addTiming(
                            System.currentTimeMillis() - startTime,
                            "convert to lineup for blueprint");
            }
        }

        sub.worked(1);

        return platforms;
    }

    /**
     * Compute the suffix and the matching filter for the metadata IU that is to
     * be inserted.
     * 
     * @param platformConfigs
     *            the platform configurations being built
     * 
     * @return a two item array of which the first item is the suffix (e.g.
     *         "win32") and the second the match filter. Filter will ALWAYS
     *         restrict on OS.
     */
    private String[] createMetaSuffix(String[] platformConfigs) {
        String os = null;
        String arch = null;
        // The array must hold at least one configuration. A part is recognised by its key prefix,
        // and its value is everything after the first '='.
        String config = platformConfigs[0];
        for (String part : config.split(",")) {
            part = part.trim();
            if (part.startsWith("osgi.os"))
                os = part.substring(part.indexOf('=') + 1);
            if (part.startsWith("osgi.arch"))
                arch = part.substring(part.indexOf('=') + 1);
        }

        // Only the first configuration is parsed, so every configuration is assumed to share its
        // OS. A single non-Mac configuration such as "osgi.os=win32,osgi.ws=win32,osgi.arch=x86"
        // yields {"win32.x86", "(&(osgi.os=win32)(osgi.arch=x86))"}. Two or more configurations,
        // or any macosx build, yield {"win32", "(osgi.os=win32)"}, so the IU then matches every
        // architecture of that OS.
        if (platformConfigs.length <= 1 && !"macosx".equals(os))
            return new String[] { os + "." + arch, "(&(osgi.os=" + os + ")(osgi.arch=" + arch + "))" };
        else
            return new String[] { os, "(osgi.os=" + os + ")" };
    }

    /**
     * Generate a the real (non-stub) metadata IU, carrying over the
     * requirements of the root IU scoped to the IUs that were delivered.
     * 
     * @param filter
     *            the filter for the IU
     * @param profileMetadataIUID
     *            the ID of the metadata IU
     * @param oneInstallProvidesName
     *            the OneInstall capability name to provide, or null
     * @param ius
     *            the IUs that were installed
     * @param snapshot
     *            the root IU whose requirements are carried over, or null
     * @return the generated and real metadata IU
     * @throws IOException
     *             when the manifest cannot be written
     */
    private IInstallableUnit generateRealMetadataIU(String filter,
            String profileMetadataIUID, String oneInstallProvidesName,
            IInstallableUnit[] ius, IInstallableUnit snapshot) throws IOException {
        InstallableUnitDescription id = new InstallableUnitDescription();
        id.setId(profileMetadataIUID);
        id.setProperty(IInstallableUnit.PROP_NAME, content.profileSnapshot
                .getBranding().getTitle());
        id.setVersion(this.request.getInternalVersion());

        // The IU provides itself as an OSGi bundle, as the bundle eclipse type and under its own
        // IU ID, all at the internal version. The oneinstall capability is added only when a name
        // is given.
        Set<IProvidedCapability> capabilities = new HashSet<IProvidedCapability>();
        capabilities.add(MetadataFactory.createProvidedCapability(
                "osgi.bundle", profileMetadataIUID, request.getInternalVersion()));
        capabilities.add(MetadataFactory.createProvidedCapability(
                "org.eclipse.equinox.p2.eclipse.type", "bundle",
                Version.createOSGi(1, 0, 0)));
        capabilities.add(MetadataFactory.createProvidedCapability(
                IInstallableUnit.NAMESPACE_IU_ID, profileMetadataIUID,
                request.getInternalVersion()));
        if (oneInstallProvidesName != null)
            capabilities.add(MetadataFactory.createProvidedCapability(
                    "pulse.oneinstall", oneInstallProvidesName,
                    request.getInternalVersion()));
        id.addProvidedCapabilities(capabilities);

        // The update descriptor claims every earlier version, from 0.0.0 inclusive up to the
        // internal version exclusive, with severity 1.
        id.setUpdateDescriptor(MetadataFactory.createUpdateDescriptor(
                profileMetadataIUID, new VersionRange(
                        Version.createOSGi(0, 0, 0), true, request
                                .getInternalVersion(), false),
                1, null));
        // As a singleton, at most one version of this metadata IU can be installed in a profile.
        id.setSingleton(true);
        id.setArtifacts(new IArtifactKey[] { new ArtifactKey("osgi.bundle",
                profileMetadataIUID, request.getInternalVersion()) }); // $NON-NLS-1$
        // A null filter, as passed from switchToLineupIU, leaves the IU applicable to every
        // platform.
        id.setFilter(filter);
        Set<IRequirement> reqs = new HashSet<IRequirement>();
        // With no root IU, the IU has no requirements, and ius is never read, so it may be null
        // too.
        if (snapshot != null)
            for (IRequirement req : snapshot.getRequirements())
                findCorrespondingIU(req, ius, reqs);

        id.setRequirements(reqs.toArray(new IRequirement[reqs.size()]));
        id.setTouchpointType(MetadataFactory.createTouchpointType(
                "org.eclipse.equinox.p2.osgi", Version.createOSGi(1, 0, 0)));

        Map<String, String> touchpointData = new HashMap<String, String>();
        // The generated bundle manifest is stored as text under the "manifest" touchpoint key,
        // using the platform default charset via toString.
        Manifest m = AbstractInstallerBuilder.createManifestForMetadataIU(profileMetadataIUID, request
                                .getInternalVersion());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        m.write(out);
        touchpointData.put("manifest", new String(out.toString()));
        id.addTouchpointData(MetadataFactory.createTouchpointData(touchpointData));
        // The shared version and uninstaller properties are added last, so they override any
        // same-named property set above.
        addCommonMetadataIU(id);
        return MetadataFactory.createInstallableUnit(id);
    }

    /**
     * Given a requirement and a set of IUs, compute whether there might be a
     * corresponding IU and if so use the IU to create a stronger requirement
     * that is scoped to the version of the IU that was found.
     * 
     * @param requirement
     *            the requirement to examine
     * @param ius
     *            the IUs to match against
     * @param reqs
     *            receives the resulting requirement
     */
    private void findCorrespondingIU(IRequirement requirement,
            IInstallableUnit[] ius, Set<IRequirement> reqs) {
        // Requirements that are not IRequiredCapability are dropped entirely; they are neither
        // rescoped nor copied into reqs.
        if (!(requirement instanceof IRequiredCapability))
            return;
        IRequiredCapability capability = (IRequiredCapability) requirement;

        // skip over this special capability, at least for now
        if (capability.getNamespace().equals("pulse.oneinstall")) //$NON-NLS-N$
            return;

        // Requirements on other metadata IUs are dropped, so the real metadata IU never depends on
        // a placeholder or on another OS's metadata IU.
        if (capability.getName().startsWith("pulse.onemeta.")) //$NON-NLS-N$
            return;

        // The first IU that satisfies the requirement decides the new range; later matches are
        // ignored. For a match at 2.1.0, an installer-defined blueprint gets [2.1.0, 2.1.0], and
        // any other blueprint gets [2.1.0, max].
        for (IInstallableUnit iu : ius) {
            if (iu.satisfies(requirement)) {
                // The offline properties bundle is always required at any version (emptyRange
                // spans 0.0.0 to the maximum version), whatever version was resolved.
                if (capability.getName().equals(OFFLINE_PROPERTIES_BUNDLE_ID)) {
                    IRequirement req = MetadataFactory.createRequirement(
                            capability.getNamespace(), capability.getName(),
                            VersionRange.emptyRange, capability.getFilter(),
                            capability.getMin(), capability.getMax(),
                            capability.isGreedy());
                    reqs.add(req);
                } else {
                    // capture the exact version for installer-defined
                    // blueprints; otherwise allow newer versions
                    VersionRange cu;
                    if (request.getDefinitionWithoutDefaults()
                            .getInstallDefinition().getProfile()
                            .getBlueprint().hasBlueprintFromInstaller())
                        cu = new VersionRange(iu.getVersion(), true,
                                iu.getVersion(), true);
                    else
                        cu = new VersionRange(iu.getVersion(), true,
                                Version.MAX_VERSION, true);
                    IRequirement req = MetadataFactory.createRequirement(
                            capability.getNamespace(), capability.getName(), cu,
                            capability.getFilter(), capability.getMin(),
                            capability.getMax(), capability.isGreedy());
                    reqs.add(req);
                }
                // Only one requirement is produced per input, from the first matching IU.
                return;
            }
        }
        // didn't match up, give up and just include what this IU is
        // telling us
        reqs.add(requirement);
    }

    /**
     * Create a metadata IU that is a stub metadata IU.
     * 
     * @return an IInstallableUnit
     */
    private IInstallableUnit createPlaceholderMetadataIU(
            IInstallableUnit rootProfileIU) {
        InstallableUnitDescription id = new InstallableUnitDescription();
        // This IU's own ID has the "pulse.onemeta." prefix that resolveProfilePlan searches for
        // after planning. It provides "placeholder.metadata.iu" rather than its own ID, so only
        // the oneinstall capability below can link it to the root IU.
        id.setId("pulse.onemeta.placeholder.iu");
        id.setVersion(this.request.getInternalVersion());
        Set<IProvidedCapability> capabilities = new HashSet<IProvidedCapability>();
        capabilities.add(MetadataFactory.createProvidedCapability(
                "osgi.bundle", "placeholder.metadata.iu", request
                        .getInternalVersion()));
        capabilities.add(MetadataFactory.createProvidedCapability(
                "org.eclipse.equinox.p2.eclipse.type", "bundle",
                Version.createOSGi(1, 0, 0)));
        capabilities.add(MetadataFactory.createProvidedCapability(
                IInstallableUnit.NAMESPACE_IU_ID, "placeholder.metadata.iu",
                request.getInternalVersion()));

        // The placeholder provides the same oneinstall name that the root IU requires, so the
        // planner can satisfy that requirement before the real metadata IU exists. When the root
        // IU has no such requirement, nothing extra is provided.
        String oneInstallProvidesName = inferPlaceholderProvidesName(rootProfileIU);
        if (oneInstallProvidesName != null) {
            capabilities.add(MetadataFactory.createProvidedCapability(
                    "pulse.oneinstall",
                    oneInstallProvidesName, request.getInternalVersion()));
        }
        id.addProvidedCapabilities(capabilities);

        id.setTouchpointType(MetadataFactory.createTouchpointType(
                "org.eclipse.equinox.p2.osgi", Version.createOSGi(1, 0, 0)));
        return MetadataFactory.createInstallableUnit(id);
    }

    /**
     * Create a metadata IU suitable for lineup that is a stub metadata IU.
     * 
     * @return an IInstallableUnit
     */
    private IInstallableUnit createPlaceholderMetadataIUForLineup(
            IInstallableUnit rootProfileIU, String os) {
        InstallableUnitDescription id = new InstallableUnitDescription();
        // The ID is base + "." + os, the exact IU the lineup and extends snapshots require, at the
        // internal version. The extends path pins that requirement to exactly this version.
        String replaceId = this.content.profileMetadataIUIDBase + "." + os;
        id.setId(replaceId);
        id.setVersion(this.request.getInternalVersion());
        Set<IProvidedCapability> capabilities = new HashSet<IProvidedCapability>();
        capabilities.add(MetadataFactory.createProvidedCapability(
                "osgi.bundle", "placeholder.metadata.iu", request
                        .getInternalVersion()));
        capabilities.add(MetadataFactory.createProvidedCapability(
                "org.eclipse.equinox.p2.eclipse.type", "bundle",
                Version.createOSGi(1, 0, 0)));
        capabilities.add(MetadataFactory.createProvidedCapability(
                IInstallableUnit.NAMESPACE_IU_ID, replaceId, request
                        .getInternalVersion()));
        id.addProvidedCapabilities(capabilities);

        id.setTouchpointType(MetadataFactory.createTouchpointType(
                "org.eclipse.equinox.p2.osgi", Version.createOSGi(1, 0, 0)));
        return MetadataFactory.createInstallableUnit(id);
    }

    /**
     * For the IU generated, compute the OneInstall capability provider
     * ("pulse.oneinstall") from the requirements of the root IU.
     * 
     * @return the capability name
     */
    private String inferPlaceholderProvidesName(IInstallableUnit rootProfileIU) {
        // The first oneinstall requirement of the root IU supplies the name, and null means there
        // is none. rootProfileIU must not be null.
        for (IRequirement r : rootProfileIU.getRequirements()) {
            if (!(r instanceof IRequiredCapability))
                continue;
            IRequiredCapability c = (IRequiredCapability) r;
            if (c.getNamespace().equals("pulse.oneinstall")) //$NON-NLS-N$
                return c.getName();
        }
        return null;
    }

    /**
     * A catalog blueprint and an installer blueprint can both be present. The installer branch
     * runs second and replaces the snapshots and context set by the catalog branch. Each branch
     * uses one of the two work units.
     */
    void generateOrLookupSnapshot(String os, File contents,
            IProgressMonitor mon) {
        SubMonitor sub = SubMonitor.convert(mon, 2);

        MInstallBlueprint mBlueprint = request.getDefinitionWithoutDefaults()
                .getInstallDefinition().getProfile()
                .getBlueprint();
        if (mBlueprint.hasBlueprintFromCatalog()) {
            try {
                loadSnapshotFromServer(
                        mBlueprint.getBlueprintFromCatalog(),
                        sub.newChild(1));
            } catch (Exception e) {
                request.getResult().addError(
                        "Could not load blueprint from catalog", e);
            }
        }
        if (mBlueprint.hasBlueprintFromInstaller()) {
            MBlueprintFromInstaller blueprintFromInstaller = mBlueprint
                    .getBlueprintFromInstaller();
            // Only one installer form is used, checked in the order lineup, footprint,
            // extends-from-catalog. Failures are recorded as errors rather than thrown.
            if (blueprintFromInstaller.getLineup() != null)
                try {
                    createSnapshotFromInstallerLineup(
                            blueprintFromInstaller, os, contents,
                            sub.newChild(1));
                } catch (Exception e) {
                    request.getResult().addError(
                            "Could not create blueprint from installer's lineup",
                            e);
                }
            else if (blueprintFromInstaller.getFootprint() != null)
                try {
                    createSnapshotFromInstallerFootprint(
                            blueprintFromInstaller, os, sub.newChild(1));
                } catch (Exception e) {
                    request.getResult().addError(
                            "Could not create blueprint from installer's footprint",
                            e);
                }
            else if (blueprintFromInstaller.getExtendsFromCatalog() != null)
                try {
                    createSnapshotFromInstallerExtends(blueprintFromInstaller,
                            os, sub.newChild(1));
                } catch (Exception e) {
                    request.getResult().addError(
                            "Could not create blueprint from installer's footprint",
                            e);
                }
            else {
                request.getResult().addError(
                        "Expected one of <lineup> <footprint> or <extends-from-catalog>");
            }
        }
    }

    /**
     * Load the client-side model of the blueprint and its dependent items from
     * the server.
     * 
     * @param mBlueprintFromCatalog
     *            the catalog blueprint definition naming the blueprint ID
     * @param mon
     *            the means by which the UI can be updated to reflect progress
     * 
     * @throws Exception
     *             when IO gets in the way of loading
     */
    private void loadSnapshotFromServer(MBlueprintFromCatalog mBlueprintFromCatalog,
            IProgressMonitor mon) throws Exception {
        // Work units: 1 for the lookup, then 2, 2, 4 and 1 here, for a total of 10.
        SubMonitor sub = SubMonitor.convert(mon, 10);

        // compute blueprint ID
        String id = mBlueprintFromCatalog.getId();

        // generate snapshot
        content.profileSnapshot = retrieveSnapshotFromServer(id, sub);
        sub.worked(2);

        ClientCatalog catalog = ClientCatalogServices
                .getCatalogForBlueprint(content.profileSnapshot);

        // make an expanded copy so that we have all of the direct and computed
        // profiles; this permits us to properly resolve against the dependent
        // update sites later
        SortedSet<ClientBlueprintRequirement> delta = new TreeSet<ClientBlueprintRequirement>();
        // resolve collects everything the planner must see. delta holds only the added software
        // whose inclusion is "installation", which becomes a pending change on the user's
        // snapshot.
        SortedSet<ClientBlueprintRequirement> resolve = new TreeSet<ClientBlueprintRequirement>();
        resolve.addAll(content.profileSnapshot.getMergedRequirements(false));

        MIncludeOptionalSoftware mIncludeOptionalSoftware = mBlueprintFromCatalog
                .getIncludeOptionalSoftware();
        // Optional software is pulled in by its presets and categories. An ID that does not map to
        // catalog software is reported and skipped, and the HashSet keeps software named by
        // several presets only once.
        if (mIncludeOptionalSoftware != null) {
            Set<ClientCatalogSoftware> found = new HashSet<ClientCatalogSoftware>();
            MInstallerDefinition def = request.getBestAvailableDefinition();
            String optionalID = mIncludeOptionalSoftware.getId();
            MOptionalSoftware mOptionalSoftware = def
                    .getOptionalSoftwareByID(optionalID);
            if (mOptionalSoftware == null)
                request
                        .getResult()
                        .addWarning(
                                "Include optional software [" + optionalID //$NON-NLS-N$
                                        + "] does not map to an existing optional software definition; skipping"); //$NON-NLS-N$
            else {
                List<MPreset> mPresets = mOptionalSoftware.getPresets();
                if (mPresets != null)
                    for (MPreset preset : mPresets) {
                        SortedSet<MPresetSoftware> presetSoftwares = preset
                                .getSoftware();
                        if (presetSoftwares == null)
                            continue;
                        for (MPresetSoftware presetSoftware : presetSoftwares) {
                            ClientCatalogSoftware software = getClientCatalogSoftware(
                                    presetSoftware.getId(), catalog);
                            if (software != null)
                                found.add(software);
                        }
                    }

                List<MCategory> mCategories = mOptionalSoftware.getCategories();
                if (mCategories != null)
                    for (MCategory category : mCategories) {
                        SortedSet<MCategorySoftware> categorySoftwares = category
                                .getSoftware();
                        if (categorySoftwares == null)
                            continue;
                        for (MCategorySoftware categorySoftware : categorySoftwares) {
                            ClientCatalogSoftware software = getClientCatalogSoftware(
                                    categorySoftware.getId(), catalog);
                            if (software != null)
                                found.add(software);
                        }
                    }
            }

            // now actually fake up the request to make sure the software is
            // correctly added to the list of dependencies
            for (ClientCatalogSoftware software : found) {
                // Each found catalog software is added as a required-software entry, so it
                // resolves like software named in the blueprint itself.
                ClientBlueprintRequiredSoftware req = new ClientBlueprintRequiredSoftware();
                req.setCatalogSoftwareID(software.getID());
                resolve.add(req);
            }
        }

        // also add the software named in the catalog blueprint definition
        SortedSet<MSoftware> software = mBlueprintFromCatalog.getSoftware();
        if (software != null) {
            for (MSoftware s : software) {
                // include the update sites
                SortedSet<MUpdateSite> updateSites = s.getUpdateSites();
                if (updateSites != null)
                    for (MUpdateSite updateSite : updateSites) {
                        ClientBlueprintUpdateSite site = new ClientBlueprintUpdateSite();
                        site.setUpdateSiteURI(URIUtil.fromString(updateSite.getUrl()));
                        site.setArtifacts(true);
                        site.setMetadata(true);
                        // we do not have the intel to know what to match for
                        // aliases - rip if needed
                        site.setAlias(updateSite.getUrl());
                        resolve.add(site);
                        // Only "installation" inclusions reach the delta; other software is
                        // resolved without becoming part of the pending user changes.
                        if ("installation".equals(s.getInclusion()))
                            delta.add(site);
                    }

                // include the requirements
                SortedSet<MRequirement> requirements = s.getRequirements();
                if (requirements != null)
                    for (MRequirement requirement : requirements) {
                        ClientBlueprintRequiredCapability r = new ClientBlueprintRequiredCapability();
                        r.setNamespace(requirement.getNamespace());
                        r.setName(requirement.getName());
                        // A requirement is pinned to an update site only when its software names
                        // exactly one site. With zero or several sites, no site is set.
                        if (updateSites != null && updateSites.size() == 1)
                            r
                                    .setUpdateSiteURI(URIUtil.fromString((updateSites
                                            .iterator().next()).getUrl()));
                        String range = requirement.getRange();
                        // A missing range accepts any version. Otherwise the text is parsed as a
                        // p2 version range, for example "[1.0,2.0)".
                        if (range == null)
                            r.setOmniRange(VersionRange.emptyRange);
                        else
                            r.setOmniRange(new VersionRange(range));
                        resolve.add(r);
                        if ("installation".equals(s.getInclusion()))
                            delta.add(r);
                    }
            }
        }

        // replace the snapshot and then ensure that the old snapshot becomes
        // the delta meta data for resolving later on (in the case that we have
        // one)
        ClientBlueprintSnapshot cbs = ClientBlueprintServices
                .newTransientBlueprint(content.profileSnapshot
                        .getPrimaryID(), resolve);
        // The resolve snapshot keeps the primary ID, realm and catalog of the server snapshot but
        // holds the expanded requirement set.
        cbs.setRealmID(content.profileSnapshot.getRealmID());
        cbs.setCatalogUID((content.profileSnapshot.getCatalogUID()));
        content.profileResolveSnapshot = cbs;
        // The pending-deltas wrapper is applied only when something was marked "installation";
        // otherwise profileSnapshot stays the plain server snapshot.
        if (!delta.isEmpty()) {
            ClientBlueprintPendingDeltas cd = new ClientBlueprintPendingDeltas(
                    (ClientBlueprintSnapshot) content.profileSnapshot);
            for (ClientBlueprintRequirement req : delta)
                cd.addRequirement(ClientBlueprintRequirementScope.PERSONAL, req);
            content.profileSnapshot = cd;
        }

        // prepare the provisioning context from the repositories of the
        // merged requirements
        Set<ClientBlueprintRequirement> merged = content.profileResolveSnapshot
                .getMergedRequirements(false);
        // Metadata and artifact repositories are both taken from the merged resolve requirements,
        // so software added above contributes its sites.
        URI[] repositories = P2Bridge.getMetadataRepositories(merged, catalog);
        content.profileProvContext = new ProvisioningContext(P2Provider.getAgent());
        content.profileProvContext.setMetadataRepositories(repositories);
        content.profileProvContext.setArtifactRepositories(repositories);
        sub.worked(2);

        // ensure that the refresh policy is applied so that the cache is
        // recent
        UpdateSitesCacheService.getInstance().refreshIfNeeded(repositories,
                false, sub.newChild(4));

        // update the list of software; in order to be correct, everything must
        // be sorted uniquely, so we explicitly sort based upon ID
        SortedSet<ClientCatalogSoftware> softwares = new TreeSet<ClientCatalogSoftware>(
                new Comparator<ClientCatalogSoftware>() {
                    public int compare(ClientCatalogSoftware o1,
                            ClientCatalogSoftware o2) {
                        // Ordering and uniqueness both rest on the numeric catalog ID, so two
                        // entries with equal IDs are kept once.
                        return o1.getID() - o2.getID();
                    }
                });
        for (ClientBlueprintRequirement requirement : merged) {
            if (!(requirement instanceof ClientBlueprintRequiredSoftware))
                continue;
            ClientBlueprintRequiredSoftware required = (ClientBlueprintRequiredSoftware) requirement;
            ClientCatalogSoftware entry = catalog.getSoftwareByID(
                    required.getCatalogSoftwareID(), false);
            softwares.add(entry);
        }
        // An empty result leaves any earlier profileCatalogSoftware in place.
        if (!softwares.isEmpty())
            content.profileCatalogSoftware = softwares;
        sub.worked(1);
    }

    /**
     * Retrieve a blueprint snapshot from the Pulse server.
     * 
     * @param blueprintID
     *            the numeric blueprint ID, or <code>realm::blueprint-id</code>
     * @param sub
     *            the sub monitor for progress
     * @return a blueprint snapshot
     * @throws Exception
     *             when the realm or the blueprint cannot be looked up
     */
    protected ClientBlueprintSnapshot retrieveSnapshotFromServer(String blueprintID, SubMonitor sub)
            throws Exception {
        // validate blueprintID consistency
        String id = null;
        try {
            // A purely numeric ID maps directly, for example "42" becomes "rb-42".
            Integer.parseInt(blueprintID);
            id = "rb-" + blueprintID;
        } catch (NumberFormatException e) {
            // A non-numeric ID must have the form realm::catalog-id, for example "myrealm::tools".
            // Parts after the second are ignored. "name::" splits to a single part because split
            // drops trailing empty strings, so it is rejected.
            String[] parts = blueprintID.split("::");
            if (parts.length < 2)
                throw new IllegalArgumentException(
                        "blueprint IDs must be numeric or of form realm::blueprint-catalog-id; value is invalid ["
                                + blueprintID + "]");
            Realm realm = getRealm(parts[0]);
            if (realm == null)
                throw new IllegalArgumentException("Realm with ID [" + parts[0]
                        + "] does not exist or you do not have access to it");
            // The first blueprint in the realm whose catalog ID matches supplies the numeric ID.
            for (RealmBlueprint rb : realm.getBlueprints()) {
                if (parts[1].equals(rb.getCatalogID())) {
                    id = "rb-" + rb.getId();
                    break;
                }
            }

            if (id == null)
                throw new IllegalArgumentException(
                        "Blueprint with catalog ID [" + parts[1]
                                + "] not found in realm [" + realm.getName()
                                + "]");
        }
        // One unit of the caller's monitor is consumed here, before the server lookup.
        sub.worked(1);

        // "create the snapshot"
        return ClientBlueprintServerLookup.lookupBlueprint(id, false);
    }

    /**
     * A null ID or no visible realm gives null. More than one visible realm with the same ID is an
     * error rather than an arbitrary pick.
     */
    private Realm getRealm(String id) throws Exception {
        if (id == null)
            return null;

        // look the realm up among the realms visible to the user
        IModelContext mc = (IModelContext) ModelContext.createModelContext();
        Object[] realmArray = mc
                .execute(Realm.class, "getVisibleRealms", new String[] { id })
                .getAllObjects();
        if (realmArray.length == 0)
            return null;
        if (realmArray.length > 1)
            throw new IllegalStateException(
                    "More than one realm was found with ID: " + id);
        return (Realm) realmArray[0];
    }

    /**
     * Prepare a transient metadata snapshot for the situation where there is no
     * server and a footprint is provided; by doing so, we can load up the
     * footprint in preparation for P2's resolution.
     * 
     * @param footprint
     *            the installer blueprint holding the footprint
     * @param os
     *            the OS being built
     * @param mon
     *            the monitor to which we should report progress
     */
    private void createSnapshotFromInstallerFootprint(
            MBlueprintFromInstaller footprint, String os, IProgressMonitor mon)
            throws Exception {
        MFootprint mFootprint = footprint.getFootprint();
        SortedSet<ClientBlueprintRequirement> reqs = new TreeSet<ClientBlueprintRequirement>();
        List<IInstallableUnit> ius = new ArrayList<IInstallableUnit>();
        ClientBlueprintBranding branding = new ClientBlueprintBranding();
        // The footprint title must be present; a "%key" or ${...} in it is resolved before use as
        // both title and shortcut name.
        String title = resolveParameters(resolveKey(footprint.getTitle()));
        branding.setTitle(title);
        branding.setShortcutName(title);
        branding.setProduct("oneinstall.footprint");
        MProfileSettings profileSettings = request
                .getDefinitionWithoutDefaults().getInstallDefinition()
                .getProfile().getProfileSettings();
        // When profile settings exist, their workspace element must be present too.
        if (profileSettings != null) {
            branding.setWorkspaceName(resolveKey(profileSettings
                    .getWorkspace().getValue()));
        }
        reqs.add(branding);

        SimpleArtifactRepository cache = builder.request
                .getCacheRepository();
        File defDir = builder.request.getDefinitionDirectory();
        Version version = builder.request.getInternalVersion();

        // manipulate each footprint, one at a time, generating an IU and the
        // selection data for inclusion; we bundle all of the contents into a
        // single ZIP as an artifact which is then provided a touchpoint
        long fpUnpackedSize = 0;
        // Each contents entry uses 4 units: 3 for preparing the artifact and 1 after its
        // requirement is added.
        SubMonitor sub = SubMonitor.convert(mon,
                mFootprint.getContents().size() * 4);
        for (MFootprintContents fpContents : mFootprint.getContents()) {
            // take the footprint contents, compute a digest over the file names
            // and the file sizes, use that to satisfy @artifact for the IU
            IArtifactKey artifactKey = prepareArtifactForContents(cache,
                    fpContents, defDir, version, sub.newChild(3));

            // create the IU that carries the artifact along with the
            // install and cleanup instructions
            InstallableUnitDescription id = new InstallableUnitDescription();
            // The IU takes the artifact key's ID ("footprint.contents." + contents ID) and its
            // version, which may be an older cached version.
            id.setId(artifactKey.getId());
            id.setVersion(artifactKey.getVersion());
            id.setArtifacts(new IArtifactKey[] { artifactKey });
            id.setCapabilities(new IProvidedCapability[] { MetadataFactory
                    .createProvidedCapability(
                            IInstallableUnit.NAMESPACE_IU_ID, artifactKey
                                    .getId(), artifactKey.getVersion()) });
            // The same filter is set on the IU and on its requirement below, so platform-specific
            // contents are only required and installed on matching platforms.
            id.setFilter(fpContents.getFilter());
            String path = fpContents.getPath();
            id.setProperty("footprint.target.path", path);
            id.setProperty("footprint.contents", "true");
            id.setSingleton(true);
            // The update descriptor claims every earlier version of the same contents, with
            // severity 0.
            id
                    .setUpdateDescriptor(MetadataFactory
                            .createUpdateDescriptor(
                                    artifactKey.getId(),
                                    new VersionRange(Version.emptyVersion,
                                            true, artifactKey.getVersion(),
                                            false), 0, null));
            id.setTouchpointType(MetadataFactory.createTouchpointType(
                    "org.eclipse.equinox.p2.native", Version.createOSGi(1, 0, 0)));

            // set up data needed by touchpoint
            Map<String, String> touchpointData = new TreeMap<String, String>();
            String targetDirectory = "${installFolder}";
            // The install target is built from the footprint path. For example, "bin\tools"
            // becomes "${installFolder}/bin/tools", "/opt" becomes "${installFolder}/opt", and
            // null or "." stays "${installFolder}".
            if (path != null && !path.equals(".")) {
                path = path.replace('\\', '/');
                if (!path.startsWith("/"))
                    targetDirectory += "/";
                targetDirectory += path;
            }
            touchpointData.put("uninstall", "cleanupzip(source:@artifact, target:"
                    + targetDirectory + ");");
            StringBuffer buffer = new StringBuffer("unzip(source:@artifact, target:"
                    + targetDirectory + ");");
            // The install action unzips first and then applies each chmod relative to the target.
            // For example: "unzip(source:@artifact, target:${installFolder}/bin);
            // chmod(targetDir:${installFolder}/bin, targetFile:run.sh, permissions:755);".
            // Uninstall only runs cleanupzip on the same target.
            if (fpContents.getChmods() != null) {
                for (MFootprintContentsChmod chmod : fpContents.getChmods()) {
                    buffer.append(" chmod(targetDir:" + targetDirectory
                            + ", targetFile:"
                            + chmod.getPath().replace('\\', '/')
                            + ", permissions:" + chmod.getMode() + ");");
                }
            }
            touchpointData.put("install", buffer.toString());
            id.addTouchpointData(MetadataFactory.createTouchpointData(touchpointData));

            ius.add(MetadataFactory.createInstallableUnit(id));

            // with all of the IUs created, ensure that we get the side
            // information about the file size
            for (IArtifactDescriptor d : cache
                    .getArtifactDescriptors(artifactKey)) {
                String s = d.getProperty(IArtifactDescriptor.ARTIFACT_SIZE);
                // Descriptors with no size or a size of "0" are skipped. For example, stored sizes
                // of 1200 and 800 add 2000 to the unpacked size.
                if (s != null && !"0".equals(s))
                    fpUnpackedSize += Long.parseLong(s.trim());
            }

            // add to selection (by default we turn off optional)
            ClientBlueprintRequiredCapability r = new ClientBlueprintRequiredCapability();
            r.setFilter(fpContents.getFilter());
            r.setName(artifactKey.getId());
            r.setNamespace(IInstallableUnit.NAMESPACE_IU_ID);
            // The requirement pins the exact artifact version, [v, v].
            r.setOmniRange(new VersionRange(artifactKey.getVersion(), true,
                    artifactKey.getVersion(), true));
            r.setOptional(false);
            reqs.add(r);
            sub.worked(1);
        }
        // The summed size is written back onto the footprint model.
        mFootprint.setUnpackedSize(fpUnpackedSize);

        // now that we have all of the footprint blocks added, we wire these
        // into the profile as extraIUs
        content.profileProvContext = new ProvisioningContext(P2Provider.getAgent());
        // The planner sees only the generated IUs, because there are no metadata repositories.
        // Their artifacts are fetched from the cache directory.
        content.profileProvContext.setMetadataRepositories(new URI[0]);
        content.profileProvContext.setArtifactRepositories(new URI[] { builder.request
                .getCacheDirectory().toURI() });
        content.profileProvContext.setExtraInstallableUnits(ius);

        // create a transient blueprint snapshot holding the footprint reqs
        content.profileUseLineupIU = false;
        // Footprints use neither a lineup IU nor a metadata IU ID base. resolveProfilePlan also
        // adds no placeholder for them.
        content.profileMetadataIUIDBase = null;
        ClientBlueprintSnapshot cs = ClientBlueprintServices
                .newTransientBlueprint("rb-" + footprint.getBlueprintID(),
                        reqs);
        // Realm and user are -1 for a blueprint with no server record. The profile and resolve
        // snapshots are the same object.
        cs.setRealmID(-1);
        cs.setUserID(-1);
        content.profileSnapshot = cs;
        content.profileResolveSnapshot = cs;
    }

    /**
     * Prepare the resolve snapshot using the referenced blueprint.
     * 
     * @param extendsFromCatalog
     *            the extendsFromCatalog entry which pulls in a catalog and names
     *            the ID to pull out
     * @param os
     *            the OS being built
     * @param mon
     *            the monitor to which we should report progress
     * @throws Exception
     *             when {@link #retrieveSnapshotFromServer(String, SubMonitor)}
     *             fails
     */
    private void createSnapshotFromInstallerExtends(
            MBlueprintFromInstaller extendsFromCatalog, String os,
            IProgressMonitor mon) throws Exception {
        SubMonitor sub = SubMonitor.convert(mon, 10);

        SortedSet<ClientBlueprintRequirement> reqs = new TreeSet<ClientBlueprintRequirement>();
        // The referenced catalog blueprint supplies its full merged requirements as the starting
        // point.
        ClientBlueprintSnapshot cs = retrieveSnapshotFromServer(
                extendsFromCatalog.getExtendsFromCatalog().getId(), sub
                        .newChild(1));

        // make up a fake full requirement based on the stored snapshot
        reqs.addAll(cs.getMergedRequirements(false));

        // rewrite branding data to reflect the override title
        boolean addProps = true;
        String title = resolveParameters(resolveKey(extendsFromCatalog.getTitle()));
        // The override applies only to a non-blank title. It renames every branding entry and
        // marks existing properties entries as lineup based.
        if (title != null) {
            title = title.trim();
            if (!title.equals("")) {
                for (ClientBlueprintRequirement req : reqs) {
                    if (req instanceof ClientBlueprintBranding) {
                        ClientBlueprintBranding branding = (ClientBlueprintBranding) req;
                        branding.setTitle(title);
                        branding.setShortcutName(title);
                        branding.setProgramGroupName(title);
                        branding.setInstallDirectoryName(title);
                        MProfileSettings profileSettings = request
                                .getDefinitionWithoutDefaults()
                                .getInstallDefinition().getProfile()
                                .getProfileSettings();
                        branding.setWorkspaceName(resolveKey(profileSettings
                                .getWorkspace().getValue()));
                    }
                    if (req instanceof ClientBlueprintProperties) {
                        addProps = false;
                        ClientBlueprintProperties props = (ClientBlueprintProperties) req;
                        props.setProperty("lineup.based", "true");
                    }
                }
            }
        }
        // A new properties entry marked lineup based is added unless an existing one was marked
        // above.
        if (addProps) {
            ClientBlueprintProperties props = new ClientBlueprintProperties();
            props.setProperty("lineup.based", "true");
            reqs.add(props);
        }

        // rewrite software
        prepareSoftware(reqs, extendsFromCatalog.getSoftware());
        if (extendsFromCatalog.getIncludePluginRequirements() != null) {
            MInstallEclipsePlugin eclipsePlugin = request
                    .getBestAvailableDefinition().getInstallDefinition()
                    .getEclipsePlugin();
            if (eclipsePlugin == null) {
                request
                        .getResult()
                        .addError(
                                "<include-plugin-requirements> requires specification of <eclipse-plugin>");
            } else {
                String target = extendsFromCatalog.getIncludePluginRequirements()
                        .getTarget();
                if (target == null) {
                    request
                            .getResult()
                            .addError(
                                    "<include-plugin-requirements> requires specification of target=\"...\" attribute");
                } else {
                    // Every eclipse target whose version equals the target attribute adds its
                    // plugin software. An unmatched target is an error.
                    boolean found = false;
                    if (eclipsePlugin.getEclipseTargets() != null)
                        for (MEclipseTarget mEclipseTarget : eclipsePlugin
                                .getEclipseTargets()) {
                            if (target.equals(mEclipseTarget.getVersion())) {
                                found = true;
                                prepareSoftware(reqs, mEclipseTarget
                                        .getPluginFromInstaller().getSoftware());
                            }
                        }
                    if (!found)
                        request
                                .getResult()
                                .addError(
                                        "<include-plugin-requirements> references unknown target=\""
                                                + target
                                                + "\"; confirm the right <eclipse-target> exists");
                }
            }
        }

        // require the metadata IU for this OS at the internal version
        content.profileMetadataIUIDBase = "pulse.onemeta.installer."
                + extendsFromCatalog.getBlueprintID();
        // The snapshot requires base + "." + os at exactly the internal version. The lineup
        // placeholder in resolveProfilePlan and the real metadata IU built later both carry that
        // ID and version.
        ClientBlueprintRequiredCapability tempCap = new ClientBlueprintRequiredCapability();
        tempCap.setNamespace(IInstallableUnit.NAMESPACE_IU_ID);
        tempCap
                .setName(content.profileMetadataIUIDBase + "."
                        + os);
        tempCap.setOmniRange(new VersionRange(this.request.getInternalVersion(),
                true, this.request.getInternalVersion(), true));
        reqs.add(tempCap);

        // include the update sites at which the installer is hosted
        MHostedAt hostedAt = extendsFromCatalog.getHostedAt();
        if (hostedAt != null) {
            SortedSet<MUpdateSite> updateSites = hostedAt.getUpdateSites();
            if (updateSites != null) {
                for (MUpdateSite updateSite : updateSites) {
                    ClientBlueprintUpdateSite site = new ClientBlueprintUpdateSite();
                    site.setUpdateSiteURI(URIUtil.fromString(updateSite.getUrl()));
                    site.setArtifacts(true);
                    site.setMetadata(true);
                    // we do not have the intel to know what to match for
                    // aliases - rip if needed
                    site.setAlias(updateSite.getUrl());
                    reqs.add(site);
                }
            }
        }

        ClientBlueprintSnapshot resolveCS = ClientBlueprintServices
                .newTransientBlueprint("rb-"
                        + extendsFromCatalog.getBlueprintID(), reqs);
        resolveCS.setRealmID(cs.getRealmID());
        resolveCS.setCatalogUID((cs.getCatalogUID()));
        resolveCS.setUserID(-1);
        content.profileSnapshot = resolveCS;
        content.profileResolveSnapshot = resolveCS;

        // compute the provisioning context
        ClientCatalog catalog = ClientCatalogServices
                .getCatalogForBlueprint(content.profileSnapshot);
        URI[] repositories = P2Bridge.getMetadataRepositories(reqs, catalog);
        content.profileProvContext = new ProvisioningContext(P2Provider.getAgent());
        content.profileProvContext.setMetadataRepositories(repositories);
        content.profileProvContext.setArtifactRepositories(repositories);
        content.profileUseLineupIU = true;
        // In loose mode, switchToLineupIU pins only group IUs, so non-group IUs can vary within
        // their own requirements.
        content.profileUseLooseLineupIU = true;
        // The lineup IU ID becomes "pulse.installer." + blueprint ID + ".lineup." + os once
        // switchToLineupIU appends the OS.
        content.profileLineupIUIDBase = "pulse.installer."
                + extendsFromCatalog.getBlueprintID() + ".lineup";
        content.profileLineupIUVersion = this.request.getInternalVersion();
        content.profileLineupName = builder.resolveParameter("product.name");
        sub.worked(2);

        // ensure that the refresh policy is applied so that the cache is
        // recent
        UpdateSitesCacheService.getInstance().refreshIfNeeded(repositories,
                false, sub.newChild(4));

        // update the list of software; in order to be correct, everything must
        // be sorted uniquely, so we explicitly sort based upon ID
        SortedSet<ClientCatalogSoftware> softwares = new TreeSet<ClientCatalogSoftware>(
                new Comparator<ClientCatalogSoftware>() {
                    public int compare(ClientCatalogSoftware o1,
                            ClientCatalogSoftware o2) {
                        return o1.getID() - o2.getID();
                    }
                });
        for (ClientBlueprintRequirement requirement : reqs) {
            if (!(requirement instanceof ClientBlueprintRequiredSoftware))
                continue;
            ClientBlueprintRequiredSoftware required = (ClientBlueprintRequiredSoftware) requirement;
            ClientCatalogSoftware entry = catalog.getSoftwareByID(
                    required.getCatalogSoftwareID(), false);
            softwares.add(entry);
        }
        if (!softwares.isEmpty())
            content.profileCatalogSoftware = softwares;
        sub.worked(1);
    }

    /**
     * This maps installer software to update-site and capability requirements in the same way as
     * loadSnapshotFromServer, but without recording any delta. Null software adds nothing.
     */
    protected void prepareSoftware(
            SortedSet<ClientBlueprintRequirement> resolve,
            SortedSet<MSoftware> software) throws URISyntaxException {
        if (software == null)
            return;
        for (MSoftware s : software) {
            // include the update sites
            SortedSet<MUpdateSite> updateSites = s.getUpdateSites();
            if (updateSites != null)
                for (MUpdateSite updateSite : updateSites) {
                    ClientBlueprintUpdateSite site = new ClientBlueprintUpdateSite();
                    site.setUpdateSiteURI(URIUtil.fromString(updateSite.getUrl()));
                    site.setArtifacts(true);
                    site.setMetadata(true);
                    // we do not have the intel to know what to match for
                    // aliases - rip if needed
                    site.setAlias(updateSite.getUrl());
                    resolve.add(site);
                }

            // include the requirements
            SortedSet<MRequirement> requirements = s.getRequirements();
            if (requirements != null)
                for (MRequirement requirement : requirements) {
                    ClientBlueprintRequiredCapability r = new ClientBlueprintRequiredCapability();
                    r.setNamespace(requirement.getNamespace());
                    r.setName(requirement.getName());
                    // As in the catalog path, a requirement is pinned to a site only when its
                    // software names exactly one update site.
                    if (updateSites != null && updateSites.size() == 1)
                        r
                                .setUpdateSiteURI(URIUtil.fromString((updateSites
                                        .iterator().next()).getUrl()));
                    String range = requirement.getRange();
                    if (range == null)
                        r.setOmniRange(VersionRange.emptyRange);
                    else
                        r.setOmniRange(new VersionRange(range));
                    resolve.add(r);
                }
        }
    }

    /**
     * Prepare an artifact for the specified contents. This method generates a
     * digest across the path of all files within the contents directory and
     * their last modified date and size as a proxy signature. If an artifact
     * with the same signature already exists, it is reused. Otherwise any old
     * artifacts with the same logical ID are pruned out and a new artifact is
     * added with its signature.
     * 
     * @param cache
     *            the cache in which to write the artifact
     * @param contents
     *            the contents record within the footprint definition
     * @param defDir
     *            the directory within which everything is positioned
     * @param version
     *            the version that the artifact must be
     * @param mon
     *            a monitor to gauge progress
     * @return the artifact key of the provisioned contents
     * @throws Exception
     *             when things get in the way
     */
    private IArtifactKey prepareArtifactForContents(
            SimpleArtifactRepository cache, MFootprintContents contents,
            final File defDir, Version version, IProgressMonitor mon)
            throws Exception {
        SubMonitor sub = SubMonitor.convert(mon, 8);

        File dir = new File(contents.getSrc());
        // A relative source is resolved against the definition directory.
        if (!dir.isAbsolute()) {
            dir = new File(defDir, contents.getSrc()).getAbsoluteFile();
        }
        if (!dir.exists())
            throw new FileNotFoundException(new File(defDir, contents
                    .getSrc()).getPath());

        final ExcludesFilter efn = new ExcludesFilter(dir, contents);
        String[] list = dir.list(efn);
        // Only the immediate children that pass the excludes filter are counted, so a directory
        // whose entries are all excluded is rejected as empty.
        if (list == null || list.length == 0)
            throw new IllegalStateException("Footprint contents directory ["
                    + dir + "] is empty.");
        final MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5"); //$NON-NLS-N$
        } catch (NoSuchAlgorithmException e1) {
            throw new RuntimeException("Could not retrieve MD5 algorithm", e1);
        }
        // The offset strips the root directory and its separator. For a root of "/work/fp" (8
        // characters), the offset is 9, and "/work/fp/lib/a.jar" becomes "lib/a.jar".
        final int offset = dir.getAbsolutePath().length() + 1;
        final File contentsTempFile = dir;
        PlatformServices.getInstance().depthFirstVisit(dir,
                new IPlatformServices.FileVisitor() {
                    public void handle(File f, IProgressMonitor mon) throws InterruptedException {
                        if (f.equals(contentsTempFile)) // ignore root
                            return;

                        // ignore anything in a CVS directory
                        String trimmed = f.getPath().replace('\\', '/');
                        // CVS directories and everything below them are left out of both the
                        // signature and the filter check.
                        if (trimmed.endsWith("/CVS") || trimmed.contains("/CVS/")) //$NON-NLS-N$
                            return;

                        // skip over files that should not be projected into
                        // the footprint
                        if (efn != null && !efn.accept(f.getParentFile(), f.getName()))
                            return;

                        // Each visited entry adds "relativePath-size-lastModified" to the digest,
                        // for example "lib/a.jar-1024-<mtime>". The signature therefore changes
                        // when a file is touched even if its bytes are unchanged, and it depends
                        // on the order in which depthFirstVisit reports entries.
                        String s = f.getPath().substring(offset) + "-" + f.length() + "-" //$NON-NLS-N$
                                + f.lastModified();
                        byte[] bytes = s.getBytes();
                        digest.update(bytes, 0, bytes.length);
                    }
                }, sub.newChild(2));
        String signature = BinarySignatureService.convertToHex(digest.digest());

        // check the cache to see what already exists
        Set<IArtifactDescriptor> existing = cache
                .descriptorQueryable()
                .query(
                        new ArtifactDescriptorQuery("footprint.contents." + contents.getId(), null, null),
                        sub.newChild(1)).toSet();
        // A descriptor whose signature matches is reused as it is. Its key keeps the version it
        // was stored with, which can be older than the requested version, and the footprint IU
        // then takes that version.
        for (IArtifactDescriptor ad : existing) {
            if (signature.equals(ad.getProperty("footprint.signature")))
                return ad.getArtifactKey();
        }

        // we now know that we have a new contribution - we prune out the old
        // artifacts and generate a new ZIP
        for (IArtifactDescriptor ad : existing) {
            // Once no signature matches, every stored artifact for this contents ID is removed, so
            // the cache holds at most one artifact per footprint contents entry.
            cache.removeDescriptor(ad);
        }
        // A new artifact always gets the requested version under the fixed "footprint.contents."
        // ID prefix.
        ArtifactKey ak = new ArtifactKey("binary",
                "footprint.contents." + contents.getId(), version);

        File zipFile = File.createTempFile("footprint-contents-", ".7z"); //$NON-NLS-N$ //$NON-NLS-N$
        // The temporary file is only used to obtain a unique name. Deleting it lets compressZip
        // create the archive fresh, and the finally block below removes it again even if
        // compressing or copying fails.
        zipFile.delete();
        // the temporary archive is removed once copied into the cache
        try {
            builder.compressZip(zipFile, dir, efn, sub.newChild(4));
            ArtifactDescriptor desc = new ArtifactDescriptor(ak);
            desc.setProperty("footprint.signature", signature);
            InputStream in = new FileInputStream(zipFile);
            try {
                OutputStream out = cache.getOutputStream(desc);
                try {
                    builder.copy(out, in, zipFile.length(), sub.newChild(1));
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
        } finally {
            zipFile.delete();
        }

        // The flag is set only when a new artifact is written; a reused artifact returns before
        // reaching here.
        this.request.setCreatedOneMetaIU(true);
        return ak;
    }

    /**
     * Prepare a transient metadata snapshot for the situation where there is no
     * server and an installer lineup is provided. The trick here is to
     * generate a lineup IU.
     * 
     * @param lineup
     *            the lineup
     */
    private void createSnapshotFromInstallerLineup(
            MBlueprintFromInstaller lineup, String os, File contents,
            IProgressMonitor m) throws Exception {
        // Each site load uses 7 units and the base metadata uses 10, out of 60 in total.
        SubMonitor mon = SubMonitor.convert(m, 60);

        // find the product; this will be needed in order to feed into the
        // bundler
        MLineup mLineup = lineup.getLineup();
        File productIni = new File(mLineup.getProductFile());
        // A relative product file is resolved canonically against the definition directory.
        if (!productIni.isAbsolute()) {
            productIni = new File(request.getDefinitionDirectory(),
                    mLineup.getProductFile())
                    .getCanonicalFile();
        }

        // prepare to pull out the artifacts.jar and content.xml from the
        // update sites
        IUCollector ius = new IUCollector();
        List<URI> siteUris = new ArrayList<URI>();

        // walk over each of the artifacts; when we are done,
        // look for client
        for (MArtifacts artifact : mLineup.getArtifacts()) {
            findIUsForSite(URIUtil.fromString(artifact.getSrc()), siteUris, ius, mon);
            // Any recorded error, including one from earlier steps, stops before the bundler runs.
            if (request.getResult().hasErrors())
                return;
        }
        // The client and installers sites are searched only when some in-product service is
        // requested.
        if (mLineup.getAddonCapabilities() != null
                && mLineup.getAddonCapabilities()
                        .hasAnyInProductService()) {
            findIUsForSite(getClientSrcURI(), siteUris, ius, mon);
            findIUsForSite(getInstallersSrcURI(), siteUris, ius, mon);
        }

        // also record the base meta-files bundled with the tools
        URL url = InstallerToolsActivator.getDefault().getBundle()
                .getEntry("resources/base-meta/content.xml");
        // The base metadata shipped with the tools is always added to the candidate IUs.
        ius.addAll(new MetadataRepositoryIO(P2Provider.getAgent()).read(url,
                url.openStream(), mon.newChild(10)).query(
                QueryUtil.createIUAnyQuery(), null));

        List<IInstallableUnit> resultIUs = new ArrayList<IInstallableUnit>();
        List<URI> repoLocations = new ArrayList<URI>(siteUris);
        // The installers source is always a bundler repository, even when it was not searched for
        // IUs above.
        repoLocations.add(getInstallersSrcURI());

        // create a location to dump the plugins in their required
        // target form
        File bundledirectory = File.createTempFile("bundlercpout", ".dir"); //$NON-NLS-N$ //$NON-NLS-N$
        // The temporary file only reserves a unique name. It is replaced by a directory of that
        // name, which is removed at shutdown.
        bundledirectory.delete();
        bundledirectory.mkdir();
        mon.worked(1);
        DeleteDirectoryOnShutdown
                .addDirectoryToDeleteOnShutdown(bundledirectory);

        BundleRCPTools rcp = new BundleRCPTools();

        // generate configurator metadata only for the configurators present
        Set<IInstallableUnit> allIUs = ius.toSet();
        // Configurator metadata is generated only for configurators present among the collected
        // IUs.
        boolean hasUpdateConfigurator = containsIU(
                "org.eclipse.update.configurator", allIUs);
        rcp.setGenerateUpdateConfiguratorMeta(hasUpdateConfigurator);
        boolean hasSimpleConfigurator = containsIU(
                "org.eclipse.equinox.simpleconfigurator", allIUs);
        rcp.setGenerateSimpleConfiguratorMeta(hasSimpleConfigurator);
        boolean hasWin32i18n = containsIU(
                "org.eclipse.equinox.launcher.i18n.win32.win32.x86", allIUs);
        boolean hasWin64i18n = containsIU(
                "org.eclipse.equinox.launcher.i18n.win32.win32.x86_64",
                allIUs);
        // The i18n launcher library is allowed when either the 32-bit or the 64-bit Windows i18n
        // fragment is present.
        rcp.setAllowi18nLauncherLibrary(hasWin32i18n || hasWin64i18n);
        if (!hasUpdateConfigurator && !hasSimpleConfigurator) {
            request
                    .getResult()
                    .addWarning(
                            "For full functionality, it is recommended to either include org.eclipse.update.configuration (Eclipse 3.3 and below) or org.eclipse.equinox.simpleconfigurator (Eclipse 3.4 and higher) to ensure a richer experience and greater reliability. These bundles can be added to your .product file's configuration tab.");
        }

        // generate the application and product metadata
        rcp.setGenerateApplicationAndProductMeta(true);

        // contents is the Windows exe signing script; when given, it must exist.
        if (contents != null) {
            if (!contents.exists()) {
                throw new IllegalArgumentException(
                        "Windows exe signing script "
                                + contents.getAbsolutePath()
                                + " does not exist.");
            }
            rcp.setSignScript(contents);
        }

        setOverrideExecutables(rcp);
        setTargetOSsForProfile(rcp);

        BundleResult result;
        // A product without an ID is reported as an error, and content is left as it was.
        try {
            result = rcp.bundle(productIni,
                    bundledirectory, repoLocations, "org.eclipse.platform.ide",
                    request.getInternalVersion(), mon.newChild(1));
        } catch (MissingProductIDException e) {
            request
                    .getResult()
                    .addError(
                            "The <product> XML element is missing the id=\"...\" attribute; add to the configuration in: "
                                    + productIni.getAbsolutePath());
            return;
        }
        Collection<IInstallableUnit> bundled = result.getIUs();
        resultIUs.addAll(bundled);

        // also make the collected IUs available for resolution
        resultIUs.addAll(ius.toSet());

        // eco the locations that we've visited, but also
        // ensure that we add the RCP bundler's temp dir
        // (otherwise, we do not see some RCP bundles!)
        siteUris.add(bundledirectory.toURI());

        // all important data needed by the UI: selection, lineup
        // and complete set of available software
        content.profileProvContext = new ProvisioningContext(P2Provider.getAgent());
        // The planner sees the bundled and collected IUs only as extra IUs. Artifacts come from
        // the visited sites plus the bundler output directory.
        content.profileProvContext.setMetadataRepositories(new URI[0]);
        content.profileProvContext.setArtifactRepositories(siteUris
                .toArray(new URI[siteUris.size()]));
        content.profileProvContext.setExtraInstallableUnits(resultIUs);
        content.profileUseLineupIU = true;
        content.profileMetadataIUIDBase = "pulse.onemeta."
                + result.getProductID();
        content.profileLineupIUIDBase = "pulse." + result.getProductID()
                + ".lineup";

        // cache the lineup and selection IUs
        IInstallableUnit realLineupIU = null;
        // The first group IU in the bundler's result order is taken as the lineup.
        for (IInstallableUnit iu : bundled) {
            if (QueryUtil.isGroup(iu)) {
                realLineupIU = iu;
                break;
            }
        }
        // Returning here leaves the provisioning context and ID bases already set while the
        // snapshots keep their previous values.
        if (realLineupIU == null) {
            request.getResult()
                    .addError("No profile group IU found");
            return;
        }

        SortedSet<ClientBlueprintRequirement> phonySelections = new TreeSet<ClientBlueprintRequirement>();
        ClientBlueprintRequiredCapability phonyReq = new ClientBlueprintRequiredCapability();
        phonyReq.setNamespace(IInstallableUnit.NAMESPACE_IU_ID);
        phonyReq.setName(realLineupIU.getId());
        // The lineup, its ini IU and the metadata IU for this OS are all required from the lineup
        // version upward.
        phonyReq.setOmniRange(new VersionRange(realLineupIU.getVersion(),
                true, Version.MAX_VERSION, true));
        phonySelections.add(phonyReq);
        content.profileLineupIUVersion = realLineupIU.getVersion();
        content.profileLineupName = realLineupIU
                .getProperty(IInstallableUnit.PROP_NAME);

        // require the ini IU of the product
        ClientBlueprintRequiredCapability phonyIniReq = new ClientBlueprintRequiredCapability();
        phonyIniReq.setNamespace(IInstallableUnit.NAMESPACE_IU_ID);
        phonyIniReq.setName("pulse." + result.getProductID() + ".ini.e34");
        phonyIniReq.setOmniRange(new VersionRange(realLineupIU
                .getVersion(), true, Version.MAX_VERSION, true));
        phonySelections.add(phonyIniReq);

        // require the metadata IU for this OS
        ClientBlueprintRequiredCapability phonyOneMetaReq = new ClientBlueprintRequiredCapability();
        phonyOneMetaReq.setNamespace(IInstallableUnit.NAMESPACE_IU_ID);
        phonyOneMetaReq.setName(content.profileMetadataIUIDBase +
                "." + os);
        phonyOneMetaReq.setOmniRange(new VersionRange(realLineupIU
                .getVersion(), true, Version.MAX_VERSION, true));
        phonySelections.add(phonyOneMetaReq);

        // require the in-product services that were requested
        if (mLineup.getAddonCapabilities() != null) {
            MAddonCapabilities addonCapabilities = mLineup
                    .getAddonCapabilities();
            if (addonCapabilities.hasInProductUpdateServices()) {
                ClientBlueprintRequiredCapability inProduct = new ClientBlueprintRequiredCapability();
                inProduct.setNamespace(IInstallableUnit.NAMESPACE_IU_ID);
                inProduct.setName("com.privavik.pulse.inproduct.update.services");
                inProduct.setOmniRange(VersionRange.emptyRange);
                phonySelections.add(inProduct);
            }
            if (addonCapabilities.hasInProductCommunicationsOakland()) {
                ClientBlueprintRequiredCapability inProduct = new ClientBlueprintRequiredCapability();
                inProduct.setNamespace(IInstallableUnit.NAMESPACE_IU_ID);
                inProduct.setName("com.privavik.pulse.inproduct.communications.oakland");
                inProduct.setOmniRange(VersionRange.emptyRange);
                phonySelections.add(inProduct);
            }
            if (addonCapabilities.hasInProductCommunicationsHttpClient()) {
                ClientBlueprintRequiredCapability inProduct = new ClientBlueprintRequiredCapability();
                inProduct.setNamespace(IInstallableUnit.NAMESPACE_IU_ID);
                inProduct.setName("com.privavik.pulse.inproduct.communications.httpclient");
                inProduct.setOmniRange(VersionRange.emptyRange);
                phonySelections.add(inProduct);
            }
            if (addonCapabilities.hasInProductSoftwareAndWorkspaceCenter()) {
                // The configuration group is chosen from the version of the runtime bundle. If it
                // cannot be determined, a warning is issued instead of an error.
                String id = inferMajorEclipseVersionTargetCfgGroup(allIUs);
                if (id != null) {
                    ClientBlueprintRequiredCapability inProduct = new ClientBlueprintRequiredCapability();
                    inProduct.setNamespace(IInstallableUnit.NAMESPACE_IU_ID);
                    inProduct.setName(id);
                    inProduct.setOmniRange(VersionRange.emptyRange);
                    phonySelections.add(inProduct);
                } else {
                    request.getResult().addWarning("Unable to determine major Eclipse version; ignoring request for SAWC inclusion in in-product services");
                }
            }
        }

        // now give it a title
        ClientBlueprintBranding branding = new ClientBlueprintBranding();
        String title = resolveParameters(resolveKey(lineup.getTitle()));
        branding.setTitle(title);
        branding.setShortcutName(title);
        branding.setProduct(result.getProductID());
        MProfileSettings profileSettings = request
                .getDefinitionWithoutDefaults().getInstallDefinition()
                .getProfile().getProfileSettings();
        // Profile settings and their workspace must be present on this path.
        branding.setWorkspaceName(resolveKey(profileSettings.getWorkspace()
                .getValue()));
        // The product bundle is the product ID minus its last segment. For example,
        // "org.example.app.product" gives "org.example.app". An ID with no dot, or only a leading
        // one, sets no bundle.
        int idx = result.getProductID().lastIndexOf('.');
        if (idx > 0) {
            branding.setProductBundle(result.getProductID().substring(0, idx));
        }
        phonySelections.add(branding);

        // if we're hosting, make sure this gets written
        MHostedAt hostedAt = lineup.getHostedAt();
        if (hostedAt != null) {
            SortedSet<MUpdateSite> updateSites = hostedAt.getUpdateSites();
            if (updateSites != null) {
                for (MUpdateSite updateSite : updateSites) {
                    ClientBlueprintUpdateSite site = new ClientBlueprintUpdateSite();
                    site.setUpdateSiteURI(URIUtil.fromString(updateSite.getUrl()));
                    site.setArtifacts(true);
                    site.setMetadata(true);
                    // we do not have the intel to know what to match for
                    // aliases - rip if needed
                    site.setAlias(updateSite.getUrl());
                    phonySelections.add(site);
                }
            }
        }
        // tell us we're lineup based
        ClientBlueprintProperties props = new ClientBlueprintProperties();
        props.setProperty("lineup.based", "true");
        phonySelections.add(props);
        ClientBlueprintSnapshot cs = ClientBlueprintServices
                .newTransientBlueprint("rb-" + lineup.getBlueprintID(),
                        phonySelections);
        cs.setRealmID(-1);
        cs.setUserID(-1);
        content.profileSnapshot = cs;
        content.profileResolveSnapshot = cs;
    }

    private String inferMajorEclipseVersionTargetCfgGroup(Set<IInstallableUnit> ius) {
        // Only org.eclipse.core.runtime counts. "3.6.2.v2010" maps to the e36 group, and versions
        // outside 3.3 to 3.7 give null.
        for (IInstallableUnit iu : ius) {
            if (!iu.getId().equals("org.eclipse.core.runtime"))
                continue;
            String v = iu.getVersion().toString();
            if (v.startsWith("3.7."))
                return "com.privavik.pulse2.client.base.targetcfg.e37.group";
            if (v.startsWith("3.6."))
                return "com.privavik.pulse2.client.base.targetcfg.e36.group";
            if (v.startsWith("3.5."))
                return "com.privavik.pulse2.client.base.targetcfg.e35.group";
            if (v.startsWith("3.4."))
                return "com.privavik.pulse2.client.base.targetcfg.e34.group";
            if (v.startsWith("3.3."))
                return "com.privavik.pulse2.client.base.targetcfg.e33.group";
        }
        return null;
    }

    private boolean containsIU(String id, Set<IInstallableUnit> allIUs) {
        for (IInstallableUnit iu : allIUs)
            if (iu.getId().equals(id))
                return true;
        return false;
    }

    /**
     * value must not be null. A "%key" is looked up first in the configuration keys and then in
     * the definition parameters. If neither has it, the value is returned with the '%' still
     * attached.
     */
    private String resolveKey(String value) {
        if (value.startsWith("%")) {
            // find a value
            String text = request.getConfigurationKeys().getText(value.substring(1));
            if (text != null)
                return text;

            // find a parameter
            MParameters mParameters = request.getBestAvailableDefinition()
                    .getParameters();
            if (mParameters != null && mParameters.getParams() != null) {
                text = AbstractInstallerBuilder.resolveParameter(
                        request.getParameters(), mParameters, value
                                .substring(1), true);
                if (text != null)
                    return text;
            }
        }

        return value;
    }

    /**
     * Find all of the installable units for the given site URI so that they can
     * be added to the set of requirements for the build. The site URI is
     * recorded before the repository is loaded.
     * 
     * @param site
     *            the site to load; relative sites are resolved against the
     *            definition directory
     * @param siteUris
     *            stores the site URIs visited
     * @param ius
     *            temporary home for the IUs as they are processed
     * @param mon
     *            the progress monitor to report on
     * @throws IOException
     *             if the canonical path of the site cannot be computed
     * @throws ProvisionException
     *             if the repository is missing
     * @throws Exception
     *             if there is a generic error
     */
    public void findIUsForSite(URI site, List<URI> siteUris, IUCollector ius,
            SubMonitor mon) throws IOException, ProvisionException, Exception {
        IMetadataRepository repository = null;
        // A relative site is resolved canonically against the definition directory.
        if (!site.isAbsolute()) {
            site = new File(request.getDefinitionDirectory(), site.getPath())
                    .getCanonicalFile().toURI();
        }
        // The site is recorded before loading, so it stays in the list even when loading fails or
        // the export-directory error returns early.
        siteUris.add(site);
        try {
            repository = P2Provider.service(IMetadataRepositoryManager.class).loadRepository(site, mon.newChild(7));
        } catch (Exception e) {
            // For a file location that is not a p2 repository, metadata is inferred from the
            // directory layout. Non-file locations rethrow the original failure.
            if (URIUtil.isFileURI(site)) {
                ExtensionLocationMetadataRepositoryFactory factory = new ExtensionLocationMetadataRepositoryFactory();
                factory.setAgent(P2Provider.getAgent());
                try {
                    repository = factory.load(site, 0, mon.newChild(7));
                } catch (ProvisionException pce) {
                    // an export directory holding p2 artifacts cannot be used
                    // to infer metadata
                    if (pce.getMessage().contains("because it already contains")) {
                        // A directory that already holds p2 artifact files cannot be inferred. The
                        // error is recorded and no IUs are added.
                        request
                                .getResult()
                                .addError(
                                        "The export directory of "
                                                + site
                                                + " contains an artifacts.jar or artifacts.xml which breaks the ability to infer metadata about the software.  To proceed, either turn off creation of p2 provisioning artifacts in your export, or better yet, point to the exported repository/ directory from your product build.");
                        return;
                    }
                    throw pce;
                }
            } else throw e;
        }
        ius.addAll(repository.query(QueryUtil.createIUAnyQuery(), null));
    }

    /**
     * Switch the profile out to a lineup IU that wires together the profile IU
     * and the metadata IU.
     */
    private void switchToLineupIU(String os) {
        // the lineup IU is a root group which aggregates the resolved IUs and
        // the metadata IU
        List<IInstallableUnit> ius = new ArrayList<IInstallableUnit>();
        List<IRequirement> constraints = new ArrayList<IRequirement>();

        // note: filter out profiles
        for (IInstallableUnit iu : content.profileResolvedIUs) {
            // Profile IUs are left out of the lineup.
            if (iu.getId().startsWith("com.poweredbypulse.profile-"))
                continue;

            ius.add(iu);
            // Outside loose mode every remaining IU is pinned to its exact version and filter. In
            // loose mode only group IUs are pinned.
            if(!content.profileUseLooseLineupIU || "true".equals(iu.getProperty("org.eclipse.equinox.p2.type.group"))) {
                // Only top level for loose lineups
                constraints.add(MetadataFactory.createRequirement(IInstallableUnit.NAMESPACE_IU_ID, iu.getId(),
                                new VersionRange(iu.getVersion(), true, iu.getVersion(), true),
                                iu.getFilter(), false, false));
            }
        }

        // generate the metadata IU, add it to the IUs and require it from
        // the lineup IU
        try {
            // The metadata IU is built with no filter and no requirements. If this fails, the
            // error is recorded and the lineup is built without it.
            IInstallableUnit metaIU = generateRealMetadataIU(null,
                    content.profileMetadataIUIDBase + "." + os, null, null,
                    null);
            content.profileMetadataIU = metaIU;
            ius.add(metaIU);
            constraints.add(MetadataFactory.createRequirement(IInstallableUnit.NAMESPACE_IU_ID, metaIU.getId(),
                                        new VersionRange(metaIU.getVersion(), true, metaIU.getVersion(), true),
                                        metaIU.getFilter(), false, false));
        } catch (Exception ex) {
            request.getResult().addError("Unable to prepare metadata IU for product lineup", ex);
        }

        // create the lineup IU (root IU) that will be injected into the models; this is
        // what the product gets bound to
        InstallableUnitDescription iu = new InstallableUnitDescription();
        // The lineup ID is the ID base + "." + os, and its version is the stored lineup version.
        iu.setId(content.profileLineupIUIDBase + "." + os);
        iu.setVersion(content.profileLineupIUVersion);
        iu.setCapabilities(new IProvidedCapability[] { MetadataFactory
                .createProvidedCapability(
                        IInstallableUnit.NAMESPACE_IU_ID,
                        iu.getId(),
                        iu.getVersion()) });
        iu.setRequirements(constraints.toArray(new IRequiredCapability[constraints
                .size()]));
        iu.setSingleton(true);
        // The update descriptor claims every earlier version of this lineup, with severity 1.
        iu
                .setUpdateDescriptor(MetadataFactory
                        .createUpdateDescriptor(
                                iu.getId(),
                                new VersionRange(Version.emptyVersion, true,
                                        iu.getVersion(), false),
                                1, "Update for Lineup"));
        // The group property makes p2 treat the lineup as a group of the IUs it requires.
        iu.setProperty("org.eclipse.equinox.p2.type.group", "true");
        iu
                .setProperty(IInstallableUnit.PROP_NAME,
                        content.profileLineupName);
        addCommonMetadataIU(iu);

        // Software and capability requirements are replaced by a single requirement on the lineup,
        // at any version. Branding, sites and properties are kept.
        SortedSet<ClientBlueprintRequirement> phonySelection = new TreeSet<ClientBlueprintRequirement>();
        for (ClientBlueprintRequirement req : content.profileResolveSnapshot
                .getMergedRequirements(false)) {
            // software requirements are replaced by the lineup IU; all
            // other requirements are copied over
            if (req instanceof ClientBlueprintRequiredCapability
                    || req instanceof ClientBlueprintRequiredSoftware
                    || req instanceof ClientBlueprintRelatedSoftware)
                continue;
            phonySelection.add(req);
        }

        ClientBlueprintRequiredCapability phonyReq = new ClientBlueprintRequiredCapability();
        phonyReq.setNamespace(IInstallableUnit.NAMESPACE_IU_ID);
        phonyReq.setName(iu.getId());
        phonyReq
                .setOmniRange(VersionRange.emptyRange);
        phonySelection.add(phonyReq);
        ClientBlueprintSnapshot cs = ClientBlueprintServices
                .newTransientBlueprint(content.profileResolveSnapshot
                        .getPrimaryID(), phonySelection);
        cs.setRealmID(content.profileResolveSnapshot.getRealmID());
        cs.setCatalogUID((content.profileResolveSnapshot.getCatalogUID()));
        cs.setUserID(content.profileResolveSnapshot.getUserID());
        content.profileSnapshot = cs;
        content.profileResolveSnapshot = cs;
        // The final set is the kept resolved IUs, then the metadata IU, then the lineup IU last.
        ius.add(MetadataFactory.createInstallableUnit(iu));

        // framework is done - final step is to replace the resolved plan
        content.profileResolvedIUs = ius.toArray(new IInstallableUnit[ius
                .size()]);
    }

    protected void addCommonMetadataIU(InstallableUnitDescription iu) {
        iu.setProperty("com.privavik.pulse.installer.version.public",
                builder.resolveParameter("public.version"));
        iu.setProperty("com.privavik.pulse.installer.version.internal",
                builder.resolveParameter("internal.version"));
        InstallerBuildConfigurationKeys keys = request.getConfigurationKeys();
        // The applicability range is set only when the key is configured, with ${...} placeholders
        // resolved.
        String text = keys.getText("pulse.install.updates.applicability.range"); //$NON-NLS-N$
        if (text != null)
            iu.setProperty("com.privavik.pulse.install.updates.applicability.range",
                    resolveParameters(text));

        // display name for add/remove programs
        MInstallerDefinition definition = builder.getRequest()
                .getBestAvailableDefinition();
        if (definition.hasUninstaller()) {
            String name = definition.getUninstaller().getName();
            // A "%key" name is looked up in the configuration keys. If the key is missing, the
            // name is used as written.
            if (name.startsWith("%")) { //$NON-NLS-N$
                text = keys.getText(name.substring(1));
                if (text != null)
                    name = text;
            }
            // The public version is passed to MessageFormat as {0}. For example, "My Tool {0}"
            // with "2.1" gives "My Tool 2.1". MessageFormat also treats single quotes in the name
            // as quoting.
            iu
                    .setProperty(
                            "com.privavik.pulse.installer.add.remove.display.name",
                            MessageFormat.format(resolveParameters(name), builder
                                    .resolveParameter("public.version")));
        }
    }

    private String resolveParameters(String value) {
        // Each ${key} match is replaced by builder.resolveParameter(key), and the text around it
        // is kept. For example, "Install ${product.name}" becomes "Install " followed by the
        // resolved name. Text with no "${" is returned unchanged.
        Matcher matcher = Pattern
                .compile("(\\$\\{)(.*?)(\\})").matcher(value);
        StringBuffer buffer = new StringBuffer();
        int offset = 0;
        if (matcher.find()) {
            do {
                if (matcher.start() > offset)
                    buffer.append(value.substring(offset, matcher.start()));
                String key = matcher.group(2);
                buffer.append(builder.resolveParameter(key));
                offset = matcher.end();
            } while (matcher.find());
            if (offset < value.length())
                buffer.append(value.substring(offset));
            return buffer.toString();
        } else {
            return value;
        }
    }

    private void setOverrideExecutables(BundleRCPTools rcp)
            throws URISyntaxException, IOException {
        MSupportedPlatforms platforms = request.getBestAvailableDefinition()
                .getInstallDefinition().getProfile().getSupportedPlatforms();
        SortedSet<MLinuxSupportedPlatform> linuxPlatforms = platforms
                .getLinuxPlatforms();
        if (linuxPlatforms != null)
            for (MLinuxSupportedPlatform linux : linuxPlatforms)
                if (linux.getOverrideExecutable() != null) {
                    URI clauncher = URIUtil.fromString(linux.getOverrideExecutable());
                    // Relative override executables are resolved canonically against the
                    // definition directory.
                    if (!clauncher.isAbsolute()) {
                        clauncher = new File(request.getDefinitionDirectory(),
                                clauncher.getPath()).getCanonicalFile().toURI();
                    }
                    // The windowing system is fixed as gtk for Linux and win32 for Windows. For
                    // Mac it comes from the definition.
                    rcp.addAlternateEXE("linux", linux.getArch(), "gtk",
                            clauncher);
                }
        SortedSet<MWindowsSupportedPlatform> winPlatforms = platforms
                .getWindowsPlatforms();
        if (winPlatforms != null)
            for (MWindowsSupportedPlatform win : winPlatforms)
                if (win.getOverrideExecutable() != null) {
                    URI wlauncher = URIUtil.fromString(win.getOverrideExecutable());
                    if (!wlauncher.isAbsolute()) {
                        wlauncher = new File(request.getDefinitionDirectory(),
                                wlauncher.getPath()).getCanonicalFile()
                                .toURI();
                    }
                    rcp.addAlternateEXE("win32", win.getArch(), "win32",
                            wlauncher);
                }
        SortedSet<MMacSupportedPlatform> macPlatforms = platforms
                .getMacPlatforms();
        if (macPlatforms != null)
            for (MMacSupportedPlatform mac : macPlatforms)
                if (mac.getOverrideExecutable() != null) {
                    URI mlauncher = URIUtil.fromString(mac
                            .getOverrideExecutable());
                    if (!mlauncher.isAbsolute()) {
                        mlauncher = new File(request.getDefinitionDirectory(),
                                mlauncher.getPath()).getCanonicalFile()
                                .toURI();
                    }
                    rcp.addAlternateEXE("macosx", mac.getArch(), mac.getWs(),
                            mlauncher);
                }
    }

    /**
     * Inform the RCP bundler about the supported platforms for the profile.
     * 
     * @param rcp
     *            the bundler to configure
     */
    private void setTargetOSsForProfile(BundleRCPTools rcp) {
        // Each entry is {ws, os, arch, name}, for example {"gtk", "linux", "x86_64",
        // "linux-gtk-x86_64"}.
        List<String[]> os = new ArrayList<String[]>();
        MSupportedPlatforms platforms = request.getBestAvailableDefinition()
                .getInstallDefinition().getProfile().getSupportedPlatforms();
        SortedSet<MLinuxSupportedPlatform> linuxPlatforms = platforms
                .getLinuxPlatforms();
        if (linuxPlatforms != null)
            for (MLinuxSupportedPlatform linux : linuxPlatforms)
                if (linux.is32Bit()) {
                    os.add(new String[] { "gtk", "linux", "x86",
                            "linux-gtk-x86" });
                } else {
                    os.add(new String[] { "gtk", "linux", "x86_64",
                            "linux-gtk-x86_64" });
                }
        SortedSet<MWindowsSupportedPlatform> winPlatforms = platforms
                .getWindowsPlatforms();
        if (winPlatforms != null)
            for (MWindowsSupportedPlatform win : winPlatforms)
                if (win.is32Bit()) {
                    os.add(new String[] { "win32", "win32", "x86", "win32" });
                } else {
                    os.add(new String[] { "win32", "win32", "x86_64", "win64" });
                }
        SortedSet<MMacSupportedPlatform> macPlatforms = platforms
                .getMacPlatforms();
        if (macPlatforms != null)
            for (MMacSupportedPlatform mac : macPlatforms)
                if ("carbon".equals(mac.getWs())) {
                    // Carbon is always bundled as x86, whatever its bit setting.
                    os.add(new String[] { "carbon", "macosx", "x86", "macosx" });
                } else if (mac.is32Bit()) {
                    os.add(new String[] { "cocoa", "macosx", "x86", "macosx" });
                } else {
                    os.add(new String[] { "cocoa", "macosx", "x86_64",
                            "macosx" });
                }
        rcp.setTargetOSsToBundle(os.toArray(new String[os.size()][]));
    }

    private ClientCatalogSoftware getClientCatalogSoftware(String s, ClientCatalog catalog) {
        ClientCatalogSoftware software = null;
        // A numeric string is looked up as a catalog ID and anything else as a software ID. A miss
        // is reported and null is returned.
        try {
            int id = Integer.parseInt(s);
            software = catalog.getSoftwareByID(id, false);
        } catch (NumberFormatException e) {
            software = catalog.getSoftwareBySoftwareID(s);
        }
        if (software == null)
            request.getResult().addError(
                    "CLient catalog software [" + s
                            + "] does not exist; skipping");
        return software;
    }

    /**
     * Excludes entries from a footprint contents directory when any configured regular expression
     * is found in their path relative to the root.
     */
    public class ExcludesFilter implements FilenameFilter {
        /**
         * Number of characters that make up the parent directory where this
         * filter applies (i.e., strip the name).
         */
        private int rootPathLength;

        /**
         * Set of patterns that describe the things in the global filter that
         * should be excluded from selection for immediate children.
         */
        private HashSet<Pattern> patterns;

        /**
         * Create an excludes filter.
         * 
         * @param f
         *            the file within with excludes are needed
         * @param fpContents
         *            the footprint content where the <CODE>excludes</CODE> are
         *            specified
         * @throws IOException
         *             if the canonical path extraction fails
         */
        public ExcludesFilter(File f, MFootprintContents fpContents)
                throws IOException {
            // The canonical root length is later used to cut each candidate down to its relative
            // path.
            this.rootPathLength = f.getCanonicalPath().length();
            this.patterns = new HashSet<Pattern>();

            SortedSet<MFootprintContentsExclude> excludes = fpContents
                    .getExcludes();
            if (excludes != null) {
                for (MFootprintContentsExclude e : excludes) {
                    this.patterns.add(Pattern.compile(e.getPattern()));
                }
            }
        }

        /**
         * @see java.io.FilenameFilter#accept(java.io.File, java.lang.String)
         */
        public boolean accept(File dir, String name) {
            // With no patterns, every entry is accepted. An entry whose canonical path cannot be
            // computed is also accepted.
            if (patterns.isEmpty())
                return true;

            try {
                File f = new File(dir, name);
                String s = f.getCanonicalPath();
                // The relative path keeps its leading '/'. For example, with root "/work/fp", the
                // file "/work/fp/lib/x.tmp" is tested as "/lib/x.tmp".
                s = s.replace('\\', '/').substring(rootPathLength);
                for (Pattern pattern : this.patterns) {
                    Matcher matcher = pattern.matcher(s);
                    // find() matches anywhere in the path, so a pattern such as "\.tmp$" excludes
                    // every .tmp file at any depth.
                    if (matcher.find())
                        return false;
                }

                return true;
            } catch (IOException e) {
                // files whose canonical path cannot be computed are accepted
            }
            return true;
        }
    }
}
