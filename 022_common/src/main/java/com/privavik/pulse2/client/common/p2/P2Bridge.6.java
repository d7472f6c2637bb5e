package com.privavik.pulse2.client.common.p2;
import com.privavik.pulse2.client.common.DelegatingPropertyService;
import com.privavik.pulse2.client.common.eclipseaccess.P2Accessor;
import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;
import com.privavik.pulse2.client.common.launcher.ILicenseLibrary;
import com.privavik.pulse2.client.common.launcher.ILocalEnvironment;
import com.privavik.pulse2.client.common.launcher.LoginResponse;
import com.privavik.pulse2.client.common.launcher.model.LauncherProvisioningPlan;
import com.privavik.pulse2.client.common.launcher.model.LauncherUser;
import com.privavik.pulse2.client.common.launcher.model.LicenseBinding;
import com.privavik.pulse2.client.common.launcher.model.ProvisioningPlanningException;
import com.privavik.pulse2.client.common.launcher.model.SoftwareUpdate;
import com.privavik.pulse2.client.common.offlineinstaller.OfflineInstallerBundleService;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintBranding;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequirementScope;
import com.privavik.pulse2.client.common.provisioning.blueprint.IClientBlueprintMeta;
import com.privavik.pulse2.model.ExcludedLicense;
import com.privavik.pulse2.model.properties.SystemOverrideScope;
import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.equinox.internal.p2.engine.InstallableUnitOperand;
import org.eclipse.equinox.internal.p2.engine.Operand;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.IProfileRegistry;
import org.eclipse.equinox.p2.engine.IProvisioningPlan;
import org.eclipse.equinox.p2.engine.ProvisioningContext;
import org.eclipse.equinox.p2.metadata.IArtifactKey;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.IInstallableUnitFragment;
import org.eclipse.equinox.p2.metadata.ILicense;
import org.eclipse.equinox.p2.metadata.IRequirement;
import org.eclipse.equinox.p2.metadata.VersionRange;
import org.eclipse.equinox.p2.planner.IPlanner;
import org.eclipse.equinox.p2.planner.IProfileChangeRequest;
import org.eclipse.equinox.p2.query.IQueryResult;
import org.eclipse.equinox.p2.query.MatchQuery;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepository;

public class P2Bridge {

  public static enum CleanResolveMode {
    INCLUDE_CURRENT_IUS_IN_RESOLVE, RESOLVE_ONLY_WITH_NEW_IUS,
  }

  private final ILocalEnvironment localEnvironment;

  public Operand[] resolveDeltaUsingUpgradeCleanPlan(LoginResponse loginResponse, IClientBlueprintMeta ibm,
      IProgressMonitor monitor, ProvisioningContext pc, IProfile profile, IUCollector collector, ClientBlueprint blueprint,
      Set<IMetadataRepository> artifactRepositories) throws CoreException {
    // Twelve units, of which the steps below use one each.
    SubMonitor sub = SubMonitor.convert(monitor, "Resolving changes...", 12);
    // Planning against a fresh temporary profile gives the full target state rather than an
    // increment. The finally block unregisters it on every path, including the early null return.
    IProfile tempProfile = createTemporaryProfile(ibm, null);
    try {
      IProfileChangeRequest pcr = P2Accessor.IProfileChangeRequest_new(tempProfile);

      Set<IInstallableUnit> extraInstallableUnits = new HashSet<IInstallableUnit>();

      final Set<String> installerIUIDs = new HashSet<String>();

      Set<IArtifactKey> installerArtifacts = OfflineInstallerBundleService.getInstance().getAllArtifactKeys();

      IProfile launcherProfile = P2Bridge.getLauncherProfile();
      if (launcherProfile != null) {
        new SharedCollectionCollector<IInstallableUnit>(extraInstallableUnits).addAll(launcherProfile.query(
            P2Provider.createSimpleIUQuery(), sub.newChild(1)));
      }

      SubMonitor artifactSearchMonitor = sub.newChild(1);
      // One unit per repository queried.
      artifactSearchMonitor.beginTask("Finding software...", artifactRepositories.size());
      for (IMetadataRepository repository : artifactRepositories) {
        Iterable<IInstallableUnit> ius = repository.query(P2Provider.createSimpleIUQuery(),
            artifactSearchMonitor.newChild(1)).toSet();
        // An IU is usable offline only if every artifact is in the offline installer. An IU with
        // no artifacts always qualifies.
        for (IInstallableUnit iu : ius) {
          boolean missingArtifact = false;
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
        public boolean isMatch(Object candidate) {
          if (!(candidate instanceof IInstallableUnit)) {
            return false;
          }
          IInstallableUnit iu = (IInstallableUnit) candidate;
          // Matched by id, so an IU the installer provides replaces any profile IU with the same
          // id, whatever its version.
          if (installerIUIDs.contains(iu.getId())) {
            return false;
          }
          return true;
        }
      }, sub.newChild(1)).toSet());

      IInstallableUnit[] policyIUs = getIUs(loginResponse.getUser(), ibm, sub.newChild(1), true, pc, profile);
      extraInstallableUnits.addAll(pc.getExtraInstallableUnits());

      pcr.addAll(Arrays.asList(policyIUs));
      // find root IU
      IInstallableUnit rootIU = null;
      // If several IUs carry the root marker, the last one wins.
      for (IInstallableUnit iu : policyIUs) {
        if ("true".equals(iu.getProperty("com.poweredbypulse.blueprint-root-iu"))) {
          rootIU = iu;
        }
      }
      if (rootIU != null) {
        pcr.setInstallableUnitProfileProperty(rootIU, IProfile.PROP_ROOT_IU, "true");
        pcr.setInstallableUnitProfileProperty(rootIU, "com.poweredbypulse.blueprint-root-iu", "true");
      } else {
        // Without a blueprint root IU no delta is computed and callers get null instead of an
        // array.
        return null;
      }

      // No repository locations are given, so planning can use only the extra IUs set next.
      ProvisioningContext pcm = P2Provider.createProvisioningContext(new URI[0]);
      pcm.setExtraInstallableUnits(new ArrayList<IInstallableUnit>(extraInstallableUnits));

      // calculate provisioning plan of current environment to new setup
      IProvisioningPlan plan = getOfflineProvisioningPlan(pcr,
          extraInstallableUnits.toArray(new IInstallableUnit[extraInstallableUnits.size()]), pcm, sub.newChild(1));
      // Both error and cancel statuses abort with the plan's status as the exception.
      if (plan.getStatus().matches(IStatus.ERROR | IStatus.CANCEL)) {
        throw new CoreException(plan.getStatus());
      }

      List<Operand> ops = new ArrayList<Operand>();
      processOperands(profile, plan, ops, profile.query(P2Provider.createSimpleIUQuery(), sub.newChild(1)));

      return ops.toArray(new Operand[ops.size()]);
    } finally {
      IProfileRegistry profileRegistry = (IProfileRegistry) P2Provider.service(IProfileRegistry.class);
      profileRegistry.removeProfile(tempProfile.getProfileId());
    }
  }

  public Operand[] resolveDeltaUsingCleanPlan(LauncherUser user, IClientBlueprintMeta ibm, IProgressMonitor monitor,
      ProvisioningContext pc, IProfile profile, IQueryResult<IInstallableUnit> existingProfileIUs) throws CoreException {
    return resolveDeltaUsingCleanPlan(user, ibm, monitor, pc, profile, existingProfileIUs,
        CleanResolveMode.RESOLVE_ONLY_WITH_NEW_IUS);
  }

  public Operand[] resolveDeltaUsingCleanPlan(LauncherUser user, IClientBlueprintMeta ibm, IProgressMonitor monitor,
      ProvisioningContext pc, IProfile profile, IQueryResult<IInstallableUnit> existingProfileIUs, CleanResolveMode mode)
      throws CoreException {
    IProfile tempProfile = createTemporaryProfile(ibm, null);
    try {
      IProfileChangeRequest pcr = P2Accessor.IProfileChangeRequest_new(tempProfile);
      IInstallableUnit[] policyIUs = getIUs(user, ibm, monitor, true, pc, profile);
      pcr.addAll(Arrays.asList(policyIUs));
      // Assumes getIUs returns at least one IU and treats the first as the root.
      addRootIUProperties(pcr, policyIUs[0]);
      // This mode changes the caller's ProvisioningContext, so the existing IUs stay in its extra
      // units after this call.
      if (mode == CleanResolveMode.INCLUDE_CURRENT_IUS_IN_RESOLVE) {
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
      IProfileRegistry profileRegistry = (IProfileRegistry) P2Provider.service(IProfileRegistry.class);
      if (profileRegistry != null) {
        profileRegistry.removeProfile(tempProfile.getProfileId());
      }
    }
  }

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

    // The plan is made against a temporary profile, so it describes the whole target install.
    // Adding an IU that already exists counts as no change; only IUs that are not yet present are
    // kept as operands.
    for (Operand op : P2Accessor.ProvisioningPlan_getOperands(plan)) {
      if (op instanceof InstallableUnitOperand) {
        InstallableUnitOperand ius = (InstallableUnitOperand) op;
        // Removals in the plan are skipped. Removals are derived below from existing IUs the plan
        // did not reach.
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
        // Non-IU operands, such as property changes, are logged and left out of the result.
        Logger.getLogger(P2Bridge.class.getName()).log(Level.INFO, "Not merging property: {0}", op);
      }
    }

    // Existing IUs the plan did not re-add become removal operands. Non-fragment IUs get their
    // profile fragments attached first.
    for (IInstallableUnit iu : missingIUs) {
      if (iu instanceof IInstallableUnitFragment) {
        ops.add(new InstallableUnitOperand(iu, null));
      } else {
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

  public static String getDefaultProfileID(int userID, String blueprintID) {
    // -1 maps to 0. For example, user 42 and blueprint "abc" give
    // "com.poweredbypulse.profile-42-abc", and user -1 gives "com.poweredbypulse.profile-0-abc".
    if (userID == -1) {
      userID = 0;
    }
    return "com.poweredbypulse.profile-" + userID + "-" + blueprintID;
  }

  public Set<SoftwareUpdate> getSoftwareUpdates(LauncherUser user, ClientBlueprint blueprint, IProgressMonitor monitor)
      throws CoreException {
    ProvisioningContext pc = getProvisioningContext(user, blueprint, monitor);

    IInstallableUnit[] ius = (IInstallableUnit[]) blueprint.getProfile().query(P2Provider.createSimpleIUQuery(), monitor)
        .toArray(IInstallableUnit.class);
    IPlanner planner = (IPlanner) P2Provider.service(IPlanner.class);
    Set<SoftwareUpdate> updates = new HashSet<SoftwareUpdate>();

    IUUpdateValidator validator = new IUUpdateValidator(ius);
    for (IInstallableUnit iu : ius) {
      IQueryResult<IInstallableUnit> newerIUs = planner.updatesFor(iu, pc, monitor);
      if (newerIUs == null || newerIUs.isEmpty()) {
        continue;
      }
      // Only the update the validator accepts is reported, so an IU with candidates can still
      // yield nothing.
      IInstallableUnit newIU = validator.filterPlausible(iu, newerIUs);
      if (newIU != null) {
        updates.add(SoftwareUpdate.createUpdate(iu, newIU));
      }
    }

    return collapseUpdates(updates);
  }

  public Set<SoftwareUpdate> collapseUpdates(Set<SoftwareUpdate> updates) {
    Set<SoftwareUpdate> collapsed = new HashSet<SoftwareUpdate>();
    Map<String, SoftwareUpdate> removals = new HashMap<String, SoftwareUpdate>();
    Map<String, SoftwareUpdate> additions = new HashMap<String, SoftwareUpdate>();

    for (SoftwareUpdate update : updates) {
      switch (update.getType()) {
      case NEW:
        collapsed.add(update);
        break;
      case ADD:
        // Keyed by IU id, so a later update for the same id replaces an earlier one.
        additions.put(update.getNewIU().getId(), update);
        break;
      case REMOVE:
        removals.put(update.getOldIU().getId(), update);
        break;
      // Updates of any other type are dropped from the result.
      default:
        break;
      }
    }

    // a removal and an addition of the same IU id become one update
    Set<String> commonKeys = new HashSet<String>();
    commonKeys.addAll(removals.keySet());
    commonKeys.retainAll(additions.keySet());

    // A removal and an addition with the same IU id merge into one update from the old IU to the
    // new one. Unpaired entries are kept as they are.
    for (String key : commonKeys) {
      SoftwareUpdate removedIU = removals.remove(key);
      SoftwareUpdate addedIU = additions.remove(key);
      collapsed.add(new SoftwareUpdate(removedIU.getOldIU(), addedIU.getNewIU()));
    }

    collapsed.addAll(removals.values());
    collapsed.addAll(additions.values());
    return collapsed;
  }

  public Set<LicenseBinding> getAllLicenses(LauncherUser user, ClientBlueprint blueprint, IProgressMonitor monitor)
      throws CoreException {
    IInstallableUnit[] ius = getIUs(user, blueprint, monitor, false, null, null);

    Map<ILicense, LicenseBinding> licenses = new HashMap<ILicense, LicenseBinding>();
    for (IInstallableUnit iu : ius) {
      for (ILicense license : iu.getLicenses()) {
        // One binding per distinct license, collecting all IUs that share it.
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
            // An exclusion matches by IU id. A missing or blank range excludes every version;
            // otherwise only versions inside the range are excluded.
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
        // Licenses are read in the current language, and those the plan's user has already
        // accepted are skipped.
        for (ILicense license : iu.getLicenses(DelegatingPropertyService.getInstance().getLanguage())) {
          if (licenseLibrary.isAccepted(license, plan.getUser())) {
            continue;
          }
          // Bindings are grouped by license, so one license lists every IU that carries it.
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

  public IProvisioningPlan determinePlan(LauncherProvisioningPlan plan, IProfile profile, IProgressMonitor monitor)
      throws CoreException {
    if (monitor == null) {
      monitor = new NullProgressMonitor();
    }
    // Only one of the 100 units is used here. The context and plan steps report to the full
    // monitor.
    SubMonitor sub = SubMonitor.convert(monitor, 100);
    IProfileChangeRequest pcr = P2Accessor.IProfileChangeRequest_new(profile);

    ProvisioningContext pc = getProvisioningContext(plan.getUser(), plan.getBlueprint(), monitor);
    IInstallableUnit[] ius = getIUs(plan.getUser(), plan.getBlueprint(), sub.newChild(1), false, pc, profile);
    pcr.addAll(Arrays.asList(ius));

    // The first IU from getIUs is marked as the profile root.
    addRootIUProperties(pcr, ius[0]);

    return getProvisioningPlan(pcr, pc, monitor);
  }

  public static File makeUniquePath(File folder, LauncherUser user, ClientBlueprint blueprint, boolean prefixBased,
      boolean isMacAppBundle) {
    IProfile profile = lookupProfile(blueprint);
    String profileId;
    if (profile != null) {
      profileId = profile.getProfileId();
    } else {
      // With no user, the default id is built for user 0.
      profileId = getDefaultProfileID(user != null ? user.getId() : 0, blueprint);
    }

    boolean macAppBundle = "macosx".equals(Platform.getOS()) && isMacAppBundle;
    String appDirSuffix = macAppBundle ? ".app" : "";
    String profileDirSuffix = macAppBundle ? ".app/Contents/Profile" : "";
    IProfileRegistry registry = (IProfileRegistry) P2Provider.service(IProfileRegistry.class);
    // install folders already taken by other profiles
    Set<String> unavailablePaths = new HashSet<String>();
    for (IProfile p : registry.getProfiles()) {
      // The profile's own install folder is not counted as taken, so it can be handed back again.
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
    // If the shared or personal scope sets a directory name or title, the primary branding's value
    // of that kind is used.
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

    // Tries "App", then "App 2", "App 3" and so on. It stops at the first name whose folder does
    // not exist and whose profile location no other profile has claimed. There is no upper bound.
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
      // Returns the profile location, not the install folder. With a Mac app bundle these differ:
      // "App.app" is checked but "App.app/Contents/Profile" is returned.
      return showData;
    }
  }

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
            // Trimmed here as in the final result, so trailing spaces never decide validity.
            File test = new File(tmpDir, validcFilenam.toString().trim());
            try {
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
}
