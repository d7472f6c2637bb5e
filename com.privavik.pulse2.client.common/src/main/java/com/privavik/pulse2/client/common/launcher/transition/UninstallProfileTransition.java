/*
 * Holds the choices for uninstalling a profile: whether to clear common files, whether to delete
 * the install directory, and extra provisioning parameters keyed by ID. validate requires both
 * choices before returning OK, and transition passes this object to LauncherFlow.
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

/**
 * Transition that starts an uninstall.
 */
public class UninstallProfileTransition extends AbstractTransition {

	private Boolean clearCommonFiles;
	private Boolean deleteInstallDirectory;
	private Map<String, ProvisioningParameter<?>> customParameters = new HashMap<>();
	
	public UninstallProfileTransition(LauncherFlow flow, State currentState) {
		super(flow, currentState, true);
	}

	public void setClearCommonFiles(Boolean clearCommonFiles) {
		this.clearCommonFiles = clearCommonFiles;
	}

	public Boolean getClearCommonFiles() {
		return this.clearCommonFiles;
	}
	
	public State transition(IProgressMonitor monitor)
			throws TransitionFailedException {
		return getFlow().transition(this, monitor);
	}

	@Override
	public IStatus validate() {
		// Checked in this order, so if neither choice is set, the message names clear common
		// files.
		if (clearCommonFiles == null) {
			return createInvalidStatus("Clear common files must be set");
		}
		if (deleteInstallDirectory == null) {
			return createInvalidStatus("Delete install directory must be set");
		}
		return Status.OK_STATUS;
	}
	
	/**
	 * Takes a primitive, so once this is called the field can no longer be null, unlike
	 * clearCommonFiles, which its setter can reset to null.
	 */
	public void setDeleteInstallDirectory(boolean deleteInstallDirectory) {
		this.deleteInstallDirectory = deleteInstallDirectory;
	}
	
	public Boolean getDeleteInstallDirectory() {
		return deleteInstallDirectory;
	}

	public void appendBooleanUninstallParameters(
			Set<ProvisioningParameter<Boolean>> set) {
		// Entries are keyed by getParameterId, so a parameter whose ID is already present replaces
		// the earlier one; an empty set changes nothing.
		for (ProvisioningParameter<Boolean> provisioningParameter : set) {
			this.customParameters.put(provisioningParameter.getParameterId(), provisioningParameter);
		}
	}
	
	public void setCustomParameters(Map<String, ProvisioningParameter<?>> customParameters) {
		// Stores the given map itself, so later appends write into the caller's map.
		this.customParameters  = customParameters;
	}

	public Map<String, ProvisioningParameter<?>> getCustomParameters() {
		return this.customParameters;
	}
}
