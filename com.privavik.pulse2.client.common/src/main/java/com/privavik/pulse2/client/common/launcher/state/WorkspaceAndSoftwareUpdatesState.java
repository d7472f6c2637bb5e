/*
 * Holds a blueprint, the accepted profile changes and the state to reach afterwards, for the step
 * that applies accepted software updates. Only the apply transition leads out of it.
 */
package com.privavik.pulse2.client.common.launcher.state;

import com.privavik.pulse2.client.common.launcher.State;
import com.privavik.pulse2.client.common.launcher.internal.LauncherFlow;
import com.privavik.pulse2.client.common.launcher.model.IAcceptedProfileChanges;
import com.privavik.pulse2.client.common.launcher.transition.ApplyAcceptedSoftwareUpdatesTransition;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;

public class WorkspaceAndSoftwareUpdatesState extends AbstractState {

	/**
	 * Passed unchanged to the apply-updates transition, so the state that follows is fixed when
	 * this state is built.
	 */
	private State nextState;
	private IAcceptedProfileChanges acceptedChanges;
	private ClientBlueprint blueprint;


	public WorkspaceAndSoftwareUpdatesState(LauncherFlow flow, ClientBlueprint blueprint, IAcceptedProfileChanges acceptedChanges, State nextState) {
		super(flow);
		this.blueprint = blueprint;
		this.acceptedChanges = acceptedChanges;
		this.nextState = nextState;
	}

	public IAcceptedProfileChanges getAcceptedChanges() {
		return acceptedChanges;
	}
	
	@Override
	public ClientBlueprint getBlueprint() {
		return blueprint;
	}
	
	
	public ApplyAcceptedSoftwareUpdatesTransition viaApplyAcceptedSoftwareUpdates() {
		return new ApplyAcceptedSoftwareUpdatesTransition(getFlow(), this, nextState);
	}
	
}
