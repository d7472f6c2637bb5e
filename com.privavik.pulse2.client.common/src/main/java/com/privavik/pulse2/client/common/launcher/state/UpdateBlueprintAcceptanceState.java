/*
 * Presents a provisioning plan whose blueprint updates the user can accept, decline or back out
 * of; each choice builds its own transition from this state. The reported blueprint comes from the
 * plan, so the plan must not be null.
 */
package com.privavik.pulse2.client.common.launcher.state;

import com.privavik.pulse2.client.common.launcher.internal.LauncherFlow;
import com.privavik.pulse2.client.common.launcher.model.LauncherProvisioningPlan;
import com.privavik.pulse2.client.common.launcher.transition.AcceptBlueprintUpdatesTransition;
import com.privavik.pulse2.client.common.launcher.transition.DeclineBlueprintUpdatesTransition;
import com.privavik.pulse2.client.common.launcher.transition.GoBackTransition;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;

public class UpdateBlueprintAcceptanceState extends AbstractState {

	/**
	 * Final, so the plan offered stays the same for the life of this state.
	 */
	private final LauncherProvisioningPlan plan;
	
	public UpdateBlueprintAcceptanceState(LauncherFlow flow, LauncherProvisioningPlan plan) {
		super(flow);
		this.plan = plan;
	}

	@Override
	public ClientBlueprint getBlueprint() {
		return plan.getBlueprint();
	}
	
	public AcceptBlueprintUpdatesTransition viaAcceptUpdates() {
		return new AcceptBlueprintUpdatesTransition(getFlow(), this);
	}

	public DeclineBlueprintUpdatesTransition viaDeclineUpdates() {
		return new DeclineBlueprintUpdatesTransition(getFlow(), this);
	}

	public GoBackTransition viaBack() {
		return new GoBackTransition(getFlow(), this);
	}
	
	public LauncherProvisioningPlan getPlan() {
		return plan;
	}
}
