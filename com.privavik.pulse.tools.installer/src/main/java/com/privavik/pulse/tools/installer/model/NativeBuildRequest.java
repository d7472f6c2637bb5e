/*
 * Holds the inputs for building a native installer for one target OS. The shared build inputs go
 * to BuildRequest, and this class adds the native installer model, target OS, build log,
 * authorization checks, a packaging strategy and an optional compress-settings file. The installer
 * and OS are fixed at construction, while the strategy and compress-settings target can be
 * replaced through setters afterwards. Installer-name and bundle-artifact queries ask the
 * installer model and fall back to null and false when no model was given.
 */
package com.privavik.pulse.tools.installer.model;

import com.privavik.pulse.installer.model.MInstallerDefinition;
import com.privavik.pulse.installer.model.MInstallerTarget;
import com.privavik.pulse.installer.model.MNativeInstaller;
import com.privavik.pulse.tools.installer.IBuildLog;
import com.privavik.pulse.tools.installer.InstallerAuthorizationChecks;

import java.io.File;
import java.util.Map;

import org.eclipse.equinox.p2.metadata.Version;

public class NativeBuildRequest extends BuildRequest {

	private final MNativeInstaller installer;
	private final PackagedBinaryOS targetOS;
	private InstallerAuthorizationChecks authChecks;
	/**
	 * Defaults to building only the installer; setPackagingStrategy replaces it.
	 */
	private PackagingStrategy packagingStrategy = PackagingStrategy.CREATE_INSTALLER;
	/**
	 * Stays null until setCompressSettingsTarget is called.
	 */
	private File compressSettingsTarget = null;
	private IBuildLog buildLog;
		
	public NativeBuildRequest(File baseDir, File outputDir, File workingDir,
			MNativeInstaller installer,
			MInstallerTarget target, 
			MInstallerDefinition definition,
			File resourceDir,
			File localRemoteDir,
			Map<String, String> environment,
			String version,
			Version vInstaller,
			PackagedBinaryOS targetOS,
			BuildResult result,
			IBuildLog buildLog,
			InstallerAuthorizationChecks authChecks) {
		super(baseDir, outputDir, workingDir, target, definition, resourceDir,
				localRemoteDir, environment, version, vInstaller, result);
		this.installer = installer;
		this.targetOS = targetOS;
		this.authChecks = authChecks;
		this.buildLog = buildLog;
	}
	
	public IBuildLog log() {
		return this.buildLog;
	}
	
	public InstallerAuthorizationChecks getInstallerAuthenticationChecks() {
		return authChecks;
	}
	
	public MNativeInstaller getInstaller() {
		return installer;
	}

	@Override
	public String getInstallerName() {
		if( installer == null )
			return null;
		else
			return installer.getName();
	}
	
	@Override
	public boolean hasInstallerBundleArtifacts() {
		if( installer == null )
			return false;
		else
			return installer.hasBundleArtifacts();
	}
	
	public PackagedBinaryOS getTargetOS() {
		return targetOS;
	}
	
	public void setCompressSettingsTarget( File target ){
		this.compressSettingsTarget = target;
	}
	
	public File getCompressSettingsTarget() {
		return this.compressSettingsTarget;
	}
	
	public PackagingStrategy getPackagingStrategy() {
		return packagingStrategy;
	}
	
	public void setPackagingStrategy( PackagingStrategy packagingStrategy ) {
		this.packagingStrategy = packagingStrategy;
	}

	/**
	 * Calling equals on the constants handles a null targetOS without a check, so only WINDOWS and
	 * LINUX return true, while MAC, ALL and null all return false.
	 */
	@Override
	public boolean shouldCopyJRE() {
		if( PackagedBinaryOS.WINDOWS.equals(targetOS) || PackagedBinaryOS.LINUX.equals(targetOS) )
			return true;
		else
			return false;
	}	
}
