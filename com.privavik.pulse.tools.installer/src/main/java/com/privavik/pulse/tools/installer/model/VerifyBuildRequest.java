/*
 * Builds a request for verifying a definition rather than producing an installer: BuildRequest
 * gets the client base directory, no working or local remote directory, and the fixed versions 1.0
 * and 1.0.0.qualifier.
 */
package com.privavik.pulse.tools.installer.model;

import com.privavik.pulse.installer.model.MInstallerDefinition;
import com.privavik.pulse.installer.model.MInstallerTarget;
import com.privavik.pulse2.client.common.PulseClientPaths;

import java.io.File;
import java.util.Map;

import org.eclipse.equinox.p2.metadata.Version;

public class VerifyBuildRequest extends BuildRequest {

	public VerifyBuildRequest(
			File outputDir, 
			MInstallerTarget target, 
			MInstallerDefinition definition,
			File resourceDir,
			Map<String, String> environment,
			BaseResult result) {
		super(PulseClientPaths.getInstance().getBaseDirectory(),
				outputDir,
				null,
				target, 
				definition,
				resourceDir, 
				null, 
				environment, 
				"1.0", //$NON-NLS-1$
				Version.createOSGi(1, 0, 0, "qualifier"), //$NON-NLS-1$
				result);
	}
	
	@Override
	public boolean hasInstallerBundleArtifacts() {
		return false;
	}
	
	/**
	 * A fixed name is returned because this request carries no installer model to take one from.
	 */
	@Override
	public String getInstallerName() {
		return "verifyresult";
	}

}
