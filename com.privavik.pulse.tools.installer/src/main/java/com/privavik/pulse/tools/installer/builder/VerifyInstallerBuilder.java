/*
 * Specialises AbstractInstallerBuilder for verification. verifyInstaller builds a fresh
 * CommonContent and three services that share it and the request, then drives them in order,
 * checking the result for errors between steps. The overrides set the Linux-only layout and
 * environments that the inherited steps read, translate and prune the definition's supported
 * platforms, and make the packaging hooks throw.
 */
package com.privavik.pulse.tools.installer.builder;

import com.privavik.pulse.installer.model.MInstallDefinition;
import com.privavik.pulse.installer.model.MInstallerDefinition;
import com.privavik.pulse.installer.model.MSupportedPlatforms;
import com.privavik.pulse.installer.model.MLinuxSupportedPlatform;
import com.privavik.pulse.installer.model.MMacSupportedPlatform;
import com.privavik.pulse.installer.model.MWindowsSupportedPlatform;
import com.privavik.pulse.tools.installer.IVerifyInstallerOperation;
import com.privavik.pulse.tools.installer.model.PackagedBinary;
import com.privavik.pulse.tools.installer.model.VerifyBuildRequest;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

/**
 * Verifies one target without packaging it: the installer is resolved and laid down for Linux
 * (x86_64) in the cache directory as the Linux build lays it down (launcher ini pulse-one-64.ini,
 * config.ini starting the installer application with the settings folder beside the installer),
 * the definition is completed with the installer's defaults and validated, and a profile, when
 * the definition has one, is resolved. The operations are told before and after validation and
 * resolution. Everything goes into the request's result.
 */
public class VerifyInstallerBuilder extends AbstractInstallerBuilder {

	/**
	 * OSGi environment in os, ws, arch form; as the only installer environment it makes the
	 * installer plan single-architecture.
	 */
	private static final String LINUX_64BIT = "osgi.os=linux,osgi.ws=gtk,osgi.arch=x86_64";

	/**
	 * Synchronized because each call replaces the builder's request, content and service fields,
	 * which the inherited steps read.
	 */
	public synchronized void verifyInstaller(VerifyBuildRequest requestParam,
			Set<IVerifyInstallerOperation> operations, SubMonitor monitor) {
		// The child monitors below take 5, 15, 5, 5 and 10 of the 42 units.
		SubMonitor progress = SubMonitor.convert(monitor, 42);
		if (operations == null) // the command passes none
			operations = Collections.emptySet();
		this.request = requestParam;
		content = new CommonContent();
		installerResolution = new InstallerResolutionService(requestParam, content);
		installerValidator = new InstallerTargetValidator(requestParam, content);
		profileResolution = new ProfileResolutionService(this, requestParam, content);

		// With the suffix "verify" this is work/<installer name>-verify under the cache; deleting
		// it first leaves nothing from an earlier run.
		content.workDirectory = new File(requestParam.getCacheDirectory(), "work/" + resolveInstallerName() + "-"
				+ getArchiveNameSuffix());
		delete(content.workDirectory);
		content.installerTargetDirectory = new File(content.workDirectory, getNativeInstallerRelativePath());
		content.settingsTargetDirectory = new File(content.workDirectory, getNativeSettingsRelativePath());
		// mkdirs also creates the work directory; since that was just deleted, false is treated as
		// a failure and nothing is resolved.
		if (!content.settingsTargetDirectory.mkdirs()) {
			requestParam.getResult().addError("Could not create working directory: " + content.workDirectory);
			return;
		}

		installerResolution.resolveInstallerPlan(getInstallerTargetEnvironments(), progress.newChild(5));
		// Each step writes its problems into the result and later steps rely on the earlier ones'
		// content, so the first error ends verification.
		if (requestParam.getResult().hasErrors()) return;
		buildInstallerContent(progress.newChild(15));
		if (requestParam.getResult().hasErrors()) return;
		// laid down as a build lays it down before its settings are generated
		postProcessInstaller(progress);
		if (requestParam.getResult().hasErrors()) return;
		try {
			URI uris[] = new URI[] { content.installerTargetDirectory.toURI() };
			// The defaults come from the resolved installer's operands and the laid-down installer
			// directory, so both previous steps must have succeeded.
			requestParam.setDefinitionWithDefaults(setupInstallerDefinitionWithDefaults(
					content.installerOperands, uris, true, true));
		} catch (Exception e) {
			requestParam.getResult().addError("Unable to prepare definitions for installer", e);
			return;
		}

		for (IVerifyInstallerOperation operation : operations)
			operation.preVerify(requestParam, content);
		// Operations are told around validation whatever it reports; the error check comes only
		// after postVerify, so they see the validation result.
		validateInstaller(progress.newChild(5));
		for (IVerifyInstallerOperation operation : operations)
			operation.postVerify(requestParam, content);
		if (requestParam.getResult().hasErrors()) return;

		MInstallDefinition installDefinition = requestParam.getDefinitionWithoutDefaults().getInstallDefinition();
		// The check reads the definition without defaults, so only a blueprint in that definition
		// leads to profile resolution.
		if (installDefinition == null || installDefinition.getProfile() == null
				|| installDefinition.getProfile().getBlueprint() == null)
			return;
		for (IVerifyInstallerOperation operation : operations)
			operation.preResolve(requestParam, content);
		profileResolution.generateOrLookupSnapshot(getArchiveNameSuffix(), getExeSigningScript(), progress.newChild(5));
		// The profile plan is resolved only if the snapshot step left no error, while postResolve
		// is called either way.
		if (!requestParam.getResult().hasErrors())
			profileResolution.resolveProfilePlan(getArchiveNameSuffix(), getProfileTargetEnvironments(),
					progress.newChild(10));
		for (IVerifyInstallerOperation operation : operations)
			operation.postResolve(requestParam, content);
	}

	@Override
	protected String getArchiveNameSuffix() {
		// Used both in the work directory name and as the archive suffix given to profile
		// resolution.
		return "verify";
	}

	@Override
	protected String getNativeInstallerRelativePath() {
		return "installer";
	}

	@Override
	protected String getNativeSettingsRelativePath() {
		return "settings";
	}

	@Override
	protected String getNativeResourcesRelativePath() {
		return "artifacts.bin";
	}

	@Override
	protected String getOS() {
		return "linux";
	}

	@Override
	protected String[] getInstallerTargetEnvironments() {
		return new String[] { LINUX_64BIT };
	}

	/** Every supported platform of the profile, whatever its OS. */
	@Override
	protected String[] getProfileTargetEnvironments() {
		// toOSGi gives null when the profile lists no platform.
		return toOSGi(getRequest().getBestAvailableDefinition().getInstallDefinition().getProfile()
				.getSupportedPlatforms());
	}

	@Override
	protected String[] getPluginTargetEnvironments() {
		return toOSGi(getRequest().getBestAvailableDefinition().getInstallDefinition().getEclipsePlugin()
				.getSupportedPlatforms());
	}

	@Override
	protected void updateProfileTargetEnvironments(MInstallerDefinition def, String[] envs) {
		retain(def.getInstallDefinition().getProfile().getSupportedPlatforms(), envs);
	}

	@Override
	protected void updatePluginTargetEnvironments(MInstallerDefinition def, String[] envs) {
		retain(def.getInstallDefinition().getEclipsePlugin().getSupportedPlatforms(), envs);
	}

	/**
	 * Collects Linux, then Windows, then Mac platforms in OSGi form; an OS whose list is null is
	 * skipped.
	 */
	private static String[] toOSGi(MSupportedPlatforms platforms) {
		List<String> result = new ArrayList<String>();
		if (platforms.getLinuxPlatforms() != null)
			for (MLinuxSupportedPlatform platform : platforms.getLinuxPlatforms())
				result.add(platform.toOSGi(false));
		if (platforms.getWindowsPlatforms() != null)
			for (MWindowsSupportedPlatform platform : platforms.getWindowsPlatforms())
				result.add(platform.toOSGi(false));
		if (platforms.getMacPlatforms() != null)
			for (MMacSupportedPlatform platform : platforms.getMacPlatforms())
				result.add(platform.toOSGi(false));
		// Null, not an empty array, when no platform is listed.
		return result.isEmpty() ? null : result.toArray(new String[result.size()]);
	}

	private static void retain(MSupportedPlatforms platforms, String[] envs) {
		// Removes in place every platform whose OSGi form is not in envs; keeping only the Linux
		// x86_64 string drops every Windows and Mac entry.
		Set<String> keep = new HashSet<String>(Arrays.asList(envs));
		if (platforms.getLinuxPlatforms() != null)
			for (Iterator<MLinuxSupportedPlatform> it = platforms.getLinuxPlatforms().iterator(); it.hasNext();)
				if (!keep.contains(it.next().toOSGi(false))) it.remove();
		if (platforms.getWindowsPlatforms() != null)
			for (Iterator<MWindowsSupportedPlatform> it = platforms.getWindowsPlatforms().iterator(); it.hasNext();)
				if (!keep.contains(it.next().toOSGi(false))) it.remove();
		if (platforms.getMacPlatforms() != null)
			for (Iterator<MMacSupportedPlatform> it = platforms.getMacPlatforms().iterator(); it.hasNext();)
				if (!keep.contains(it.next().toOSGi(false))) it.remove();
	}

	/**
	 * verifyInstaller deletes the whole work directory before building.
	 */
	@Override
	protected void cleanPlatformSpecificBeforeBuild() {
	}

	/** The launcher's ini for its one environment, as LinuxInstallerBuilder names it. */
	@Override
	protected void postProcessInstallerContent(IProgressMonitor monitor) {
		try {
			// The 64-bit ini is copied before the generic pulse-one.ini is deleted; a failure is
			// recorded in the result instead of thrown, so the caller's error check can stop the
			// run.
			copyLinux64LauncherIni(content.installerTargetDirectory);
			delete(content.installerTargetDirectory, "pulse-one.ini");
		} catch (Exception e) {
			getRequest().getResult().addError("Error post-processing installer content", e);
		}
	}

	/** The settings folder beside the installer, relative to its configuration area. */
	@Override
	protected void setConfigIniOSDefaults(Properties properties) {
		// With the settings directory named settings, the value is ../../settings, two levels up
		// from the configuration area.
		properties.setProperty(PROP_SETTINGS_DIR, "../../" + getNativeSettingsRelativePath());
	}

	/** Verification packages nothing. */
	@Override
	protected PackagedBinary packageNativeInstaller(IProgressMonitor monitor) {
		// verifyInstaller calls no packaging step itself; these three hooks throw if an inherited
		// path reaches them.
		throw new UnsupportedOperationException("Verification does not package installers");
	}

	@Override
	protected File getPackageFile() {
		throw new UnsupportedOperationException("Verification does not package installers");
	}

	@Override
	protected File getAboutFile(String extension) {
		throw new UnsupportedOperationException("Verification does not package installers");
	}
}
