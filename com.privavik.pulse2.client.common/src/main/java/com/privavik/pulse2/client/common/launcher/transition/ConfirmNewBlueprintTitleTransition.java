/*
 * Bundles the blueprint metadata being applied, the blueprint, the metadata of the other installed
 * blueprints and the state to continue to, all fixed at construction, with a title string supplied
 * later. newTitle is the only value that can change, through setNewTitle. transition passes this
 * object to the flow, which can read every value back through the getters.
 */
package com.privavik.pulse2.client.common.launcher.transition;

import com.privavik.pulse2.client.common.launcher.State;
import com.privavik.pulse2.client.common.launcher.TransitionFailedException;
import com.privavik.pulse2.client.common.launcher.internal.LauncherFlow;
import com.privavik.pulse2.client.common.launcher.state.ConfirmCoordinatedBlueprintUpdateState;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.client.common.provisioning.blueprint.IClientBlueprintMeta;

import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;

public class ConfirmNewBlueprintTitleTransition extends AbstractTransition {

	private IClientBlueprintMeta blueprintMetaBeingApplied;
	private String newTitle;
	/**
	 * The set is kept as passed in and not copied, so later changes the caller makes to it are
	 * visible through getOtherInstalledBlueprints.
	 */
	private Set<IClientBlueprintMeta> otherInstalledBlueprints;

	public ConfirmNewBlueprintTitleTransition(LauncherFlow flow, State origin,
			IClientBlueprintMeta blueprintMetaBeingApplied, ClientBlueprint blueprint, Set<IClientBlueprintMeta> otherInstalledBlueprints, State nextState) {
		super(flow, origin, false);
		this.blueprintMetaBeingApplied = blueprintMetaBeingApplied;
		this.nextState = nextState;
		this.otherInstalledBlueprints = otherInstalledBlueprints;
		this.blueprint=blueprint;
	}

	
	private ClientBlueprint blueprint;
	
	/**
	 * The origin must be a ConfirmCoordinatedBlueprintUpdateState; any other origin makes this
	 * cast throw ClassCastException.
	 */
	public Set<ClientBlueprint> getBlueprintsNeedingUpdate() {
		return ((ConfirmCoordinatedBlueprintUpdateState)getOrigin()).getBlueprintsNeedingUpdate();
	}
	
	private State nextState;
	
	public State getNextState() {
		return nextState;
	}
	
	public String getNewTitle() {
		return newTitle;
	}
	
	public void setNewTitle(String newTitle) {
		this.newTitle=newTitle;
	}
	
	public Set<IClientBlueprintMeta> getOtherInstalledBlueprints() {
		return otherInstalledBlueprints;
	}

	public IClientBlueprintMeta getBlueprintMetaBeingApplied() {
		return blueprintMetaBeingApplied;
	}
	
	public State transition(IProgressMonitor monitor) throws TransitionFailedException {
		return getFlow().transition(this,monitor);
	}
	
	public ClientBlueprint getBlueprint() {
		return blueprint;
	}

}
