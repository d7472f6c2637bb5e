/*
 * Holds the choices for uninstalling the Pulse client: whether to delete the cache directory, and
 * extra provisioning parameters keyed by ID. validate fails until the cache choice is set, and
 * transition passes this object to LauncherFlow.
 */
package com.privavik.pulse2.client.common.launcher.transition;

import com.privavik.pulse2.client.common.launcher.State;
import com.privavik.pulse2.client.common.launcher.TransitionFailedException;
import com.privavik.pulse2.client.common.launcher.internal.LauncherFlow;
import com.privavik.pulse2.client.common.provisioning.customizer.ProvisioningParameter;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class UninstallPulseTransition extends AbstractTransition {

	/**
	 * Boxed, so null means not chosen; the setter takes a Boolean, so passing null resets it to
	 * that state.
	 */
	private Boolean deleteCacheDirectory;
	private Map<String, ProvisioningParameter<?>> customParameters = new HashMap<>();
	
	public UninstallPulseTransition(LauncherFlow flow, State currentState) {
		super(flow, currentState, true);
	}
	
	public void setDeleteCacheDirectory(Boolean deleteCacheDirectory) {
		this.deleteCacheDirectory = deleteCacheDirectory;
	}
	
	public Boolean getDeleteCacheDirectory() {
		return deleteCacheDirectory;
	}
	
	public State transition(IProgressMonitor monitor)
			throws TransitionFailedException {
		return getFlow().transition(this, monitor);
	}

	@Override
	public IStatus validate() {
		if (deleteCacheDirectory == null) {
			return createInvalidStatus("Delete cache directory must be set");
		}
		return Status.OK_STATUS;
	}
	
	public void appendBooleanUninstallParameters(
			Set<ProvisioningParameter<Boolean>> set) {
		for (ProvisioningParameter<Boolean> provisioningParameter : set) {
			// A parameter whose ID is already in the map overwrites the earlier entry; a null set
			// throws NullPointerException from the loop.
			this.customParameters.put(provisioningParameter.getParameterId(), provisioningParameter);
		}
	}

	public void setCustomParameters(Map<String, ProvisioningParameter<?>> customParameters) {
		// Keeps the given map reference, so getCustomParameters and later appends work on that
		// same map.
		this.customParameters  = customParameters;
	}

	public Map<String, ProvisioningParameter<?>> getCustomParameters() {
		return this.customParameters;
	}
}
