/*
 * Carries the blueprint and software updates of one provisioning step to customizers and collects
 * their answers: launch, restart and bypass-launch flags, custom parameters, and extra
 * command-line and VM arguments. Every field is mutable, and the getters return the stored
 * collections, so anyone holding the event sees each change made to it.
 */
package com.privavik.pulse2.client.common.provisioning.customizer;

import com.privavik.pulse2.client.common.provisioning.IPulseSoftwareUpdate;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An install, update, uninstall or launch, as customizers see it. Customizers answer through it:
 * a restart, no launch, extra arguments.
 */
public class ProvisioningCustomizationEvent {

	private final ClientBlueprint blueprint;
	/**
	 * Starts empty rather than null. setSoftwareUpdates replaces the list outright, so passing
	 * null there makes the getter return null.
	 */
	private List<IPulseSoftwareUpdate> softwareUpdates = new ArrayList<IPulseSoftwareUpdate>();
	/**
	 * setCustomParameters stores the caller's map itself, so later changes to that map show
	 * through here.
	 */
	private Map<String, ProvisioningParameter<?>> customParameters = new HashMap<String, ProvisioningParameter<?>>();
	/**
	 * All three request flags start false.
	 */
	private boolean launchRequested;
	private boolean restartRequested;
	private boolean bypassLaunchRequested;
	/**
	 * These argument lists are final and start empty, so arguments are added in place through the
	 * getters.
	 */
	private final List<String> commandLineArguments = new ArrayList<String>();
	private final List<String> vmArguments = new ArrayList<String>();

	public ProvisioningCustomizationEvent(ClientBlueprint blueprint) {
		this.blueprint = blueprint;
	}

	public ClientBlueprint getBlueprint() {
		return blueprint;
	}

	public List<IPulseSoftwareUpdate> getSoftwareUpdates() {
		return softwareUpdates;
	}

	public void setSoftwareUpdates(List<IPulseSoftwareUpdate> softwareUpdates) {
		this.softwareUpdates = softwareUpdates;
	}

	public Map<String, ProvisioningParameter<?>> getCustomParameters() {
		return customParameters;
	}

	public void setCustomParameters(Map<String, ProvisioningParameter<?>> customParameters) {
		this.customParameters = customParameters;
	}

	public boolean isLaunchRequested() {
		return launchRequested;
	}

	public void setLaunchRequested(boolean launchRequested) {
		this.launchRequested = launchRequested;
	}

	public boolean isRestartRequested() {
		return restartRequested;
	}

	public void setRestartRequested(boolean restartRequested) {
		this.restartRequested = restartRequested;
	}

	public boolean isBypassLaunchRequested() {
		return bypassLaunchRequested;
	}

	public void setBypassLaunchRequested(boolean bypassLaunchRequested) {
		this.bypassLaunchRequested = bypassLaunchRequested;
	}

	public List<String> getCommandLineArguments() {
		return commandLineArguments;
	}

	public List<String> getVMArguments() {
		return vmArguments;
	}
}
