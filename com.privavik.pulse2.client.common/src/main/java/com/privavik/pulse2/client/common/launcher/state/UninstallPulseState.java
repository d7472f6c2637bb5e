/*
 * Carries the cache-deletion choice and the custom parameters for uninstalling the client itself,
 * and carries out that uninstall through a new UninstallHandler.
 */
package com.privavik.pulse2.client.common.launcher.state;

import com.privavik.pulse2.client.common.launcher.internal.LauncherFlow;
import com.privavik.pulse2.client.common.launcher.internal.UninstallHandler;
import com.privavik.pulse2.client.common.launcher.transition.UninstallPulseTransition;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.client.common.provisioning.customizer.ProvisioningParameter;

import java.io.File;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

public class UninstallPulseState extends AbstractState {

	private final boolean deleteCacheDir;
	private Map<String, ProvisioningParameter<?>> customParameters;

	public UninstallPulseState(LauncherFlow flow, boolean deleteCacheDir, 
			Map<String, ProvisioningParameter<?>> customParameters) {
		super(flow);
		this.deleteCacheDir = deleteCacheDir;
		this.customParameters = customParameters;
	}

	public boolean getDeleteCacheDirectory() {
		return deleteCacheDir;
	}

	public IStatus uninstall(IProgressMonitor monitor) {
		// The cache directory is not stored here but read from the previous state, so this state
		// must be entered straight from ConfigurePulseUninstallState. Any other predecessor throws
		// ClassCastException, and a null one throws NullPointerException.
		File cacheDir = ((ConfigurePulseUninstallState) getPreviousState()).getCacheDir();
		return new UninstallHandler().uninstallPulse(cacheDir, deleteCacheDir, getScope(), 
				getCustomParameters(), monitor);
	}

	/**
	 * The retry transition is built from this state, so it reuses its settings and still needs the
	 * same predecessor when uninstall runs again.
	 */
	public UninstallPulseTransition viaRetryUninstall() {
		return new UninstallPulseTransition(getFlow(), this);
	}

	public Map<String, ProvisioningParameter<?>> getCustomParameters() {
		return customParameters;
	}	
	
	@Override
	public ClientBlueprint getBlueprint() {
		return null;
	}

}
