/*
 * Drives installer builds and verifications across the targets of an installer definition. Both
 * public entry points point the p2 runtime at a "meta" data folder and install hostname
 * replacements read from system override properties. They then walk either the named targets or
 * every defined target, giving each one unit of progress. For native targets, buildTarget resolves
 * the internal and public versions into the shared parameter map, runs the Linux, Mac and Windows
 * builders in that order over one shared online site folder, and then zips that folder when an
 * update site should be bundled. Most problems are recorded in the passed result rather than
 * thrown.
 */
package com.privavik.pulse.tools.installer.builder;

import com.privavik.pulse.installer.model.MInstallDefinition;
import com.privavik.pulse.installer.model.MInstallProfile;
import com.privavik.pulse.installer.model.MInstallerDefinition;
import com.privavik.pulse.installer.model.MInstallerTarget;
import com.privavik.pulse.installer.model.MLinuxPlatform;
import com.privavik.pulse.installer.model.MMacPlatform;
import com.privavik.pulse.installer.model.MNativeInstaller;
import com.privavik.pulse.installer.model.MPlatforms;
import com.privavik.pulse.installer.model.MWindowsPlatform;
import com.privavik.pulse.tools.installer.IBuildLog;
import com.privavik.pulse.tools.installer.IVerifyInstallerOperation;
import com.privavik.pulse.tools.installer.InstallerAuthorizationChecks;
import com.privavik.pulse.tools.installer.model.BaseResult;
import com.privavik.pulse.tools.installer.model.BuildResult;
import com.privavik.pulse.tools.installer.model.InstallerBuildResult;
import com.privavik.pulse.tools.installer.model.NativeBuildRequest;
import com.privavik.pulse.tools.installer.model.PackagedBinaryOS;
import com.privavik.pulse.tools.installer.model.PackagingStrategy;
import com.privavik.pulse.tools.installer.model.VerifyBuildRequest;
import com.privavik.pulse2.client.common.DelegatingPropertyService;
import com.privavik.pulse2.client.common.download.HostnameReplacementServices;
import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;
import com.privavik.pulse2.model.properties.SystemOverrideScope;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.equinox.p2.metadata.Version;

public class InstallerBuilderFactory {
  /**
   * Created eagerly when the class loads, and handed out by getDefault; the private constructor
   * prevents other instances.
   */
  private static InstallerBuilderFactory INSTANCE = new InstallerBuilderFactory();

  private InstallerBuilderFactory() {
  }

  public static InstallerBuilderFactory getDefault() {
    return INSTANCE;
  }

  /**
   * Verification has the same target-selection rules as buildInstaller, but prepares p2 data under
   * workDir rather than a separate p2 directory. Each verified target is given one unit of
   * progress.
   */
  public void verifyInstaller(MInstallerDefinition installerDefinition,
      File baseDir, Set<String> targetNames, File workDir,
      Map<String, String> params, BaseResult result,
      Set<IVerifyInstallerOperation> verifications, IProgressMonitor _monitor) {
    // The replacements are set through a static service before any target is verified, so every
    // verification step sees the same hostname mappings.
    HostnameReplacementServices.setHostnamesToReplace(getHostnamesToReplace());

    prepareP2Runtime(workDir, result);

    // A null or empty target set means every target defined in the installer XML is processed.
    if (targetNames != null && !targetNames.isEmpty()) {
      SubMonitor monitor = SubMonitor.convert(_monitor, targetNames.size());
      for (String name : targetNames) {
        MInstallerTarget target = installerDefinition.getTargetByName(name);
        // An unknown target name is recorded as an error and skipped, so the remaining names are
        // still processed.
        if (target == null) {
          result.addError("Target "
              + name + " is not defined in the installer XML");
          continue;
        }
        verifyTarget(target, installerDefinition, baseDir, workDir, params, result,
            verifications, monitor.newChild(1));
      }
    } else {
      SubMonitor monitor = SubMonitor.convert(_monitor,
          installerDefinition.getTargets().size());
      for (MInstallerTarget target : installerDefinition.getTargets()) {
        verifyTarget(target, installerDefinition, baseDir, workDir, params, result,
            verifications, monitor.newChild(1));
      }
    }
  }

  /**
   * Progress runs on a 100-tick scale: one tick is spent after p2 preparation. The remainder is
   * then rescaled so each target gets an equal share; with three targets, each child gets one
   * third of the remaining 99 ticks.
   */
  public void buildInstaller(MInstallerDefinition installerDefinition,
      File baseDir, Collection<String> targetNames, File workDir, File p2Dir,
      Map<String, String> params, boolean requestIncrementalBuild,
      InstallerBuildResult result, InstallerAuthorizationChecks checks,
      File compressSettingsFile, PackagingStrategy packagingStrategy,
      IBuildLog buildLog, IProgressMonitor _monitor) {
    SubMonitor monitor = SubMonitor.convert(_monitor, 100);
    try {
      // Canonical paths are best effort: if resolution fails with an IOException, the original
      // path is kept and the build continues.
      baseDir = baseDir.getCanonicalFile();
    } catch (IOException e) {
    }
    try {
      workDir = workDir.getCanonicalFile();
    } catch (IOException e) {
    }

    // p2 data is placed below p2Dir here, whereas verifyInstaller uses workDir for the same
    // purpose.
    prepareP2Runtime(p2Dir, result);

    monitor.worked(1);

    if (targetNames != null && !targetNames.isEmpty()) {
      monitor.setWorkRemaining(targetNames.size());
      for (String name : targetNames) {
        MInstallerTarget target = installerDefinition.getTargetByName(name);
        if (target == null) {
          result.addError("Target "
              + name + " is not defined in the installer XML");
          continue;
        }
        buildTarget(target, installerDefinition, baseDir, workDir, p2Dir,
            params, requestIncrementalBuild, result, checks,
            compressSettingsFile, packagingStrategy, buildLog,
            monitor.newChild(1));
      }
    } else {
      monitor.setWorkRemaining(installerDefinition.getTargets().size());
      for (MInstallerTarget target : installerDefinition.getTargets()) {
        buildTarget(target, installerDefinition, baseDir, workDir, p2Dir,
            params, requestIncrementalBuild, result, checks,
            compressSettingsFile, packagingStrategy, buildLog,
            monitor.newChild(1));
      }
    }
  }

  /**
   * Sets the process-wide "eclipse.p2.data.area" system property to the absolute path of
   * <p2Dir>/meta before initializing P2Provider, so a later call with a different directory
   * overrides an earlier one. Any exception from initialization becomes an error in the result,
   * and the caller continues regardless.
   */
  private void prepareP2Runtime(File p2Dir, BaseResult result) {
    /*
     * Force the p2 runtime to use the "meta" data folder below the given
     * directory.
     */
    final File metaDir = new File(p2Dir, "meta");
    System.setProperty("eclipse.p2.data.area", metaDir.getAbsolutePath());

    try {
      P2Provider.initialize();
    } catch (Exception e) {
      result.addError("Unable to prepare p2 data location", e);
    }
  }

  /**
   * A new VerifyInstallerBuilder and request are created for each target. The shared params map
   * and result are passed through, so results from all targets accumulate in one place.
   */
  private void verifyTarget(MInstallerTarget target,
      MInstallerDefinition installerDefinition, File baseDir, File workDir,
      Map<String, String> baseParams, BaseResult result,
      Set<IVerifyInstallerOperation> verifications, SubMonitor monitor) {
    VerifyInstallerBuilder installerBuilder = new VerifyInstallerBuilder();
    VerifyBuildRequest request = new VerifyBuildRequest(workDir, target,
        installerDefinition, baseDir, baseParams, result);
    installerBuilder.verifyInstaller(request, verifications, monitor);
  }

  /**
   * Builds one target. Only native installers are built; a web installer target only records an
   * error, and a target with neither produces nothing.
   */
  private void buildTarget(MInstallerTarget target,
      MInstallerDefinition installerDefinition, File baseDir, File workDir,
      File p2Dir, Map<String, String> baseParams,
      boolean requestIncrementalBuild, InstallerBuildResult result,
      InstallerAuthorizationChecks checks, File compressSettingsFile,
      PackagingStrategy packagingStrategy, IBuildLog log,
      IProgressMonitor monitor) {
    // Checked before any work so a cancelled monitor stops this target. The exception propagates
    // out of buildInstaller and aborts the remaining targets.
    if (monitor.isCanceled()) {
      throw new OperationCanceledException(
          "Building stopped as another admin console build scheduled");
    }
    // Both version helpers write their resolved values back into baseParams, which is the same map
    // the native builders later receive.
    Version internalVersion = determineInternalVersion(installerDefinition,
        baseParams, result);
    String publicVersion = determinePublicVersion(installerDefinition,
        baseParams, result);
    // Hostname mappings are re-read and re-applied for every target, so property changes between
    // targets take effect.
    HostnameReplacementServices.setHostnamesToReplace(getHostnamesToReplace());

    // True only when incremental builds were requested and the definition has an install
    // definition whose profile's blueprint comes from a catalog. Because requestIncrementalBuild
    // is already part of this test, incremental below always equals this value.
    boolean defaultIncrementalEnabled = (requestIncrementalBuild
        && installerDefinition.getInstallDefinition() != null
        && installerDefinition.getInstallDefinition().getProfile() != null
        && installerDefinition.getInstallDefinition().getProfile()
            .getBlueprint().getBlueprintFromCatalog() != null);
    boolean incremental = requestIncrementalBuild
        && defaultIncrementalEnabled;
    if (target.hasNativeInstaller()) {
      MNativeInstaller nativeInstaller = target.getNativeInstaller();
      MPlatforms platforms = nativeInstaller.getPlatforms();

      String installerName = AbstractInstallerBuilder.resolveParameters(
          baseParams, installerDefinition.getParameters(),
          nativeInstaller.getName());

      // Both stay null when there is no install definition. Otherwise all platform builds share
      // the same site folder and zip file.
      File siteFile = null;
      File onlineSiteDir = null;
      if (installerDefinition.getInstallDefinition() != null) {
        File onlineSite = null;
        String archiveSuffix = "-site.zip";
        // The zip is named <installerName>-site.zip, or <installerName>-onemeta-site.zip when a
        // profile exists whose blueprint does not come from the installer. For example, "pulse"
        // with a catalog blueprint gives pulse-onemeta-site.zip.
        if (installerDefinition.getInstallDefinition().getProfile() != null
            && installerDefinition.getInstallDefinition().getProfile()
                .getBlueprint().hasBlueprintFromInstaller() == false)
          archiveSuffix = "-onemeta" + archiveSuffix;
        
        siteFile = new File(workDir, installerName + archiveSuffix);
        //delete zip
        siteFile.delete();

        String siteFolderSuffix = "-site";
        // The site folder is work/<installerName>-site under workDir. A non-incremental build
        // wipes it so the platforms fill it from empty, while an incremental build reuses its
        // previous contents.
        onlineSiteDir = new File(workDir, "work/"
            + installerName + siteFolderSuffix);
        if (!incremental) {
          AbstractInstallerBuilder.delete(onlineSiteDir);
        }
      }

      int platformCount = 0;
      if (platforms.hasLinux()) {
        platformCount++;
      }
      if (platforms.hasMac()) {
        platformCount++;
      }
      if (platforms.hasWindows()) {
        platformCount++;
      }

      // Each platform gets 5 ticks and zipping gets 1. For example, Linux plus Windows gives 2 * 5
      // + 1 = 11 ticks.
      SubMonitor monitor_inner = SubMonitor.convert(monitor,
          platformCount * 5 + 1);

      String targetName = target.getName();
      NativeBuildRequest br = null;
      // ORed across platforms: if any platform build created a one-meta IU, the update site may be
      // bundled.
      boolean createdMigrationMetaIU = false;
      if (platforms.hasLinux()) {
        log.message("Building installer for Linux...");
        BuildResult buildResult = new BuildResult(targetName,
            PackagedBinaryOS.LINUX, result);
        result.addBuildResult(buildResult);
        // This info is added once per built platform, so it can appear up to three times in the
        // result.
        if (requestIncrementalBuild && !defaultIncrementalEnabled) {
          result
              .addInfo("incremental build was ignored; it is only supported for profiles from a catalog");
        }

        MLinuxPlatform platform = target.getNativeInstaller().getPlatforms()
            .getLinux();
        // targetJRE stays null when the platform has no JRE element or no bundled JRE path.
        String jrePath = null;
        if (platform.getJre() != null)
          jrePath = platform.getJre().getBundledJrePath();
        File targetJRE = null;
        if (jrePath != null)
          targetJRE = new File(jrePath);

        // br is reassigned for each platform. After the platform blocks it refers to the last
        // platform built, which is the request used for zip timing below.
        br = new NativeBuildRequest(workDir, p2Dir, onlineSiteDir,
            nativeInstaller, target, installerDefinition, baseDir, targetJRE,
            baseParams, publicVersion, internalVersion, PackagedBinaryOS.LINUX,
            buildResult, log, checks);
        br.setIncremental(incremental);
        br.setPackagingStrategy(packagingStrategy);
        br.setCompressSettingsTarget(compressSettingsFile);
        new LinuxInstallerBuilder().buildNativeInstaller(br,
            monitor_inner.newChild(5));
        createdMigrationMetaIU |= br.getCreatedOneMetaIU();
      }
      if (platforms.hasMac()) {
        log.message("Building installer for Mac OS X...");
        BuildResult buildResult = new BuildResult(targetName,
            PackagedBinaryOS.MAC, result);
        result.addBuildResult(buildResult);
        if (requestIncrementalBuild && !defaultIncrementalEnabled) {
          result
              .addInfo("incremental build was ignored; it is only supported for profiles from a catalog");
        }

        MMacPlatform platform = target.getNativeInstaller().getPlatforms()
            .getMac();
        String jrePath = null;
        if (platform.getJre() != null)
          jrePath = platform.getJre().getBundledJrePath();
        File targetJRE = null;
        if (jrePath != null)
          targetJRE = new File(jrePath);

        br = new NativeBuildRequest(workDir, p2Dir, onlineSiteDir,
            nativeInstaller, target, installerDefinition, baseDir, targetJRE,
            baseParams, publicVersion, internalVersion, PackagedBinaryOS.MAC,
            buildResult, log, checks);
        br.setIncremental(incremental);
        br.setPackagingStrategy(packagingStrategy);
        br.setCompressSettingsTarget(compressSettingsFile);
        new MacInstallerBuilder().buildNativeInstaller(br,
            monitor_inner.newChild(5));
        createdMigrationMetaIU |= br.getCreatedOneMetaIU();
      }
      if (platforms.hasWindows()) {
        log.message("Building installer for Windows...");
        BuildResult buildResult = new BuildResult(targetName,
            PackagedBinaryOS.WINDOWS, result);
        result.addBuildResult(buildResult);
        if (requestIncrementalBuild && !defaultIncrementalEnabled) {
          result
              .addInfo("incremental build was ignored; it is only supported for profiles from a catalog");
        }

        MWindowsPlatform platform = target.getNativeInstaller().getPlatforms()
            .getWindows();
        String jrePath = null;
        if (platform.getJre() != null)
          jrePath = platform.getJre().getBundledJrePath();
        File targetJRE = null;
        if (jrePath != null)
          targetJRE = new File(jrePath);

        br = new NativeBuildRequest(workDir, p2Dir, onlineSiteDir,
            nativeInstaller, target, installerDefinition, baseDir, targetJRE,
            baseParams, publicVersion, internalVersion,
            PackagedBinaryOS.WINDOWS, buildResult, log, checks);
        br.setIncremental(incremental);
        br.setPackagingStrategy(packagingStrategy);
        br.setCompressSettingsTarget(compressSettingsFile);
        new WindowsInstallerBuilder().buildNativeInstaller(br,
            monitor_inner.newChild(5));
        createdMigrationMetaIU |= br.getCreatedOneMetaIU();
      }
      // The site is zipped only when the folder exists and has at least one entry, the system
      // property pulse.skip.packaging is not "true", and shouldBundleUpdateSite agrees.
      if (onlineSiteDir != null
          && onlineSiteDir.isDirectory()
          && onlineSiteDir.listFiles().length > 0
          && !"true".equals(System.getProperty("pulse.skip.packaging"))
          && shouldBundleUpdateSite(installerDefinition,
              createdMigrationMetaIU)) {
        log.message("Assembling update site contents for upgrades...");
        // Elapsed milliseconds for zipping are recorded only when the request has timing
        // statistics enabled. They are stored on the last built platform's result.
        long zipTiming = System.currentTimeMillis();
        try {
          // A compression failure is recorded as an error. The build continues, and the folder
          // cleanup below still runs.
          CompressionService.compressZip(siteFile, onlineSiteDir,
              monitor_inner.newChild(1));
        } catch (Exception e) {
          result.addError(
              "Unable to compress the site [" + onlineSiteDir.getName() + "]",
              e);
        }
        if (br.isTimingStatistics()) {
          br.getResult().addTiming(System.currentTimeMillis() - zipTiming,
              "package update site");
        }
        // Non-incremental builds remove the site folder after zipping; incremental builds keep it
        // for the next run.
        if (!incremental) {
          AbstractInstallerBuilder.delete(onlineSiteDir);
        }
      } else if (!"true".equals(System.getProperty("pulse.skip.packaging"))
          && shouldBundleUpdateSite(installerDefinition, createdMigrationMetaIU)) {
        // Reached when the site folder is missing or empty although a site should have been
        // bundled. The warning is given only when the native installer declares bundle artifacts.
        if (target.getNativeInstaller().hasBundleArtifacts()) {
          result.addWarning(
              "No update site contents for [" + onlineSiteDir.getName() + "]");
        }
      }
    } else if (target.hasWebInstaller()) {
      result.addError("The web installer target type is no longer supported.");
    }
  }

  /**
   * Determines whether the update site should be bundled or not based on
   * the current definition and whether a metaiu was created.
   */
  protected boolean shouldBundleUpdateSite(MInstallerDefinition installerDefinition,
      boolean createdMigrationMetaIU) {
    //if no install definition, there is no profile so no site should be merged
    MInstallDefinition installDefinition = installerDefinition.getInstallDefinition();
    if (installDefinition == null)
      return false;

    //if no profile there is no source of blueprint or metaIU so no site should be merged
    MInstallProfile profile = installDefinition.getProfile();
    if (profile == null)
      return false;

    //if no migration iu created and no blueprint iu created, then no site should be merged
    if (!profile.getBlueprint().hasBlueprintFromInstaller()
        && !createdMigrationMetaIU)
      return false;

    // Reached only when a profile exists and its blueprint comes from the installer, or a
    // migration meta IU was created.
    return true;
  }

  /**
   * Resolves internal.version, defaulting to 1.0.0.qualifier with a warning. A trailing
   * ".qualifier" is replaced by the current local time in TIMESTAMP_FORMAT. For example,
   * 2.3.0.qualifier becomes 2.3.0. followed by a 14-digit timestamp.
   */
  private Version determineInternalVersion(MInstallerDefinition definition,
      Map<String, String> baseParams, InstallerBuildResult result) {
    String internalVersionStr = AbstractInstallerBuilder.resolveParameter(
        baseParams, definition.getParameters(),
        "internal.version", true);
    if (internalVersionStr == null) {
      result
          .addWarning("internal.version must be specified via --parameters or <parameters...> with format x.y.z.qualifier; assuming [1.0.0.qualifier]");
      internalVersionStr = "1.0.0.qualifier";
    }
    // Only an exact ".qualifier" suffix is replaced; any other qualifier is kept as given.
    if (internalVersionStr
        .endsWith(".qualifier")) {
      String substring = internalVersionStr.substring(0,
          internalVersionStr.length()
              - ".qualifier".length());
      internalVersionStr = substring + "." + TIMESTAMP_FORMAT.format(new Date());
    }
    // A string that is not a valid version is not caught here, so the parse failure propagates to
    // the caller.
    Version version = Version.parseVersion(internalVersionStr);
    // The parsed version's string form is stored back, so the builders see the timestamped value
    // rather than the "qualifier" placeholder.
    baseParams.put("internal.version",
        version.toString());
    return version;
  }

  /**
   * Unlike the internal version, the public version is not parsed or rewritten. Any string is
   * accepted, and a missing value defaults to 1.0 with a warning.
   */
  private String determinePublicVersion(MInstallerDefinition definition,
      Map<String, String> baseParams, InstallerBuildResult result) {
    String internalVersionStr = AbstractInstallerBuilder.resolveParameter(
        baseParams, definition.getParameters(),
        "public.version", true);
    if (internalVersionStr == null) {
      result
          .addWarning("public.version must be specified via --parameters or <parameters...>; assuming [1.0] (ex. 1.0m1)");
      internalVersionStr = "1.0";
    }
    baseParams.put("public.version",
        internalVersionStr);
    return internalVersionStr;
  }

  /**
   * Fourteen digits from year down to seconds, in local time, so qualifiers from later builds sort
   * after earlier ones.
   */
  public final static SimpleDateFormat TIMESTAMP_FORMAT = new SimpleDateFormat(
      "yyyyMMddHHmmss");
  
  /**
   * Reads a comma-separated list of mapping ids from the system override property. For each id, it
   * looks up a source and a destination property. For example, ids "a,b" read ...mapping.source.a
   * and ...mapping.destination.a, then the same keys for b. Ids are not trimmed, so "a, b" looks
   * up " b". A missing source or destination is logged at SEVERE level and that pair is skipped. A
   * missing id list yields an empty map.
   */
  public static Map<String, String> getHostnamesToReplace() {
    Map<String, String> res = new HashMap<String, String>();
    
    SystemOverrideScope scope = new SystemOverrideScope();
    String mappingIds = DelegatingPropertyService.getInstance().getStringProperty(
        "com.privavik.pulse.installer.hostname.mappings", scope, null);
    if (mappingIds != null) {
      String[] mappings = mappingIds.split(",");
      for (String mappingName : mappings) {
        String mappingSourceKey = "com.privavik.pulse.installer.hostname.mapping.source." + mappingName;
        String mappingSourceValue = DelegatingPropertyService
            .getInstance().getStringProperty(mappingSourceKey, scope, null);
        if (mappingSourceValue == null) {
          Logger.getLogger(AbstractResolutionService.class.getName()).log(
              Level.SEVERE,
              "Hostname mapping source property {0} could not be found.",
              mappingSourceKey);
        }

        String mappingDestinationKey = "com.privavik.pulse.installer.hostname.mapping.destination." + mappingName;
        String mappingDestinationValue = DelegatingPropertyService
            .getInstance().getStringProperty(mappingDestinationKey, scope,
                null);
        if (mappingDestinationValue == null) {
          Logger
              .getLogger(AbstractResolutionService.class.getName())
              .log(Level.SEVERE,
                  "Hostname mapping destination property {0} could not be found.",
                  mappingDestinationKey);
        }

        // A pair is added only when both values exist. A repeated source value keeps the
        // destination from the later id.
        if (mappingSourceValue != null && mappingDestinationValue != null) {
          res.put(mappingSourceValue, mappingDestinationValue);
        }
      }
    }
    return res;
  }
}
