/*
 * Shown when a freelance enablement is needed before continuing. It records the reason, exposes
 * the blueprint, and offers either starting a trial enablement or going back. The offline mode and
 * accepted profile changes are kept only so they can be handed on to the trial transition.
 */
package com.privavik.pulse2.client.common.launcher.state;

import com.privavik.pulse2.client.common.launcher.internal.LauncherFlow;
import com.privavik.pulse2.client.common.launcher.model.FreelanceRequiredReason;
import com.privavik.pulse2.client.common.launcher.model.IAcceptedProfileChanges;
import com.privavik.pulse2.client.common.launcher.transition.GoBackTransition;
import com.privavik.pulse2.client.common.launcher.transition.StartTrialFreelanceEnablementTransition;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.model.UserEnablementType;

public class FreelanceEnablementRequiredState extends AbstractState {

	private final ClientBlueprint blueprint;

	private boolean offline;

	private IAcceptedProfileChanges acceptedChanges;

	private FreelanceRequiredReason reason;
	
	public FreelanceEnablementRequiredState( LauncherFlow flow, ClientBlueprint blueprint, boolean offline, IAcceptedProfileChanges acceptedChanges, FreelanceRequiredReason reason ) {
		super( flow );
		this.blueprint = blueprint;
		this.offline = offline;
		this.acceptedChanges = acceptedChanges;
		this.reason = reason;
	}
	
	public FreelanceRequiredReason getReason() {
		return reason;
	}
	
	public ClientBlueprint getBlueprint() {
		return blueprint;
	}
	
	/**
	 * This is fixed to FREELANCE whatever the reason or blueprint, unlike the other getters, which
	 * return constructor values.
	 */
	public UserEnablementType getRequiredEnablementType() {
		return UserEnablementType.FREELANCE;
	}
	
	public StartTrialFreelanceEnablementTransition viaStartTrialUserEnablement() {
		// Each call builds a new transition that reuses the offline flag and accepted changes
		// captured at construction.
		return new StartTrialFreelanceEnablementTransition( getFlow(), this, offline, acceptedChanges );
	}
	
	public GoBackTransition viaBack() {
		return new GoBackTransition( getFlow(), this );
	}
}
