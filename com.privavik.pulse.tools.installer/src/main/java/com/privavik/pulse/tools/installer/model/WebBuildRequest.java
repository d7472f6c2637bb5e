/*
 * Holds the inputs for building a web installer; the shared inputs go to BuildRequest with no
 * working directory and no local remote directory, and the web installer model is kept for name
 * lookups.
 */
package com.privavik.pulse.tools.installer.model;

import com.privavik.pulse.installer.model.MInstallerDefinition;
import com.privavik.pulse.installer.model.MInstallerTarget;
import com.privavik.pulse.installer.model.MWebInstaller;

import java.io.File;
import java.util.Map;

import org.eclipse.equinox.p2.metadata.Version;

public class WebBuildRequest extends BuildRequest {
	
	private final MWebInstaller installer;
	
	public WebBuildRequest(File baseDir, File outputDir, 
			MWebInstaller installer, 
			MInstallerTarget target,
			MInstallerDefinition definition, 
			File resourceDir, 
			Map<String, String> environment, 
			String version, 
			Version vInstaller, BuildResult result) {
		super(baseDir, outputDir, null, target, definition, resourceDir,
				null, environment, version, vInstaller, result);
		this.installer = installer;
	}

	public MWebInstaller getInstaller() {
		return installer;
	}

	/**
	 * Returns null when no installer model was given.
	 */
	@Override
	public String getInstallerName() {
		if( installer == null )
			return null;
		else
			return installer.getName();
	}
	
	/**
	 * Answers false whatever the installer model holds, unlike the native request, which asks its
	 * model.
	 */
	@Override
	public boolean hasInstallerBundleArtifacts() {
		return false;
	}

}
