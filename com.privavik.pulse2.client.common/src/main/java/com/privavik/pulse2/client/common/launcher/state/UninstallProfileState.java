/*
 * Carries the settings for uninstalling one p2 profile: the profile, whether to run garbage
 * collection, whether to delete the install directory, and the custom provisioning parameters. It
 * carries out the uninstall through a new UninstallHandler. The profile can be replaced with
 * setProfile before uninstall is called, and viaRetryUninstall builds a retry transition from this
 * state, which keeps the same settings.
 */
package com.privavik.pulse2.client.common.launcher.state;

import com.privavik.pulse2.client.common.launcher.internal.LauncherFlow;
import com.privavik.pulse2.client.common.launcher.internal.UninstallHandler;
import com.privavik.pulse2.client.common.launcher.transition.UninstallProfileTransition;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.client.common.provisioning.customizer.ProvisioningParameter;

import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.equinox.p2.engine.IProfile;

public class UninstallProfileState extends AbstractState {

	private IProfile profile;
	private boolean runGC;
	private boolean deleteInstallDirectory;
	private Map<String, ProvisioningParameter<?>> customParameters;

	public UninstallProfileState(LauncherFlow flow, IProfile profile, boolean runGC, boolean deleteInstallDirectory, 
			Map<String, ProvisioningParameter<?>> customParameters) {
		super(flow);
		this.profile = profile;
		this.runGC = runGC;
		this.deleteInstallDirectory = deleteInstallDirectory;
		this.customParameters = customParameters;
	}

	public IProfile getProfile() {
		return profile;
	}

	/**
	 * This is the only setting that can change; uninstall uses whatever profile is set when it
	 * runs.
	 */
	public void setProfile(IProfile profile) {
		this.profile = profile;
	}

	public IStatus uninstall(IProgressMonitor monitor) {
		// A new handler is created on each call, and the scope is read when the call is made, so
		// each retry sees the current scope.
		return new UninstallHandler().uninstall(profile, runGC, deleteInstallDirectory, getScope(), 
				getCustomParameters(), monitor);
	}

	public boolean isRunGC() {
		return runGC;
	}

	public Map<String, ProvisioningParameter<?>> getCustomParameters() {
		return customParameters;
	}
	
	public boolean isDeleteInstallDirectory() {
		return deleteInstallDirectory;
	}

	public UninstallProfileTransition viaRetryUninstall() {
		return new UninstallProfileTransition(getFlow(), this);
	}

	@Override
	public ClientBlueprint getBlueprint() {
		return null;
	}

}
