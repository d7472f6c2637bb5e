/*
 * Launcher state holding a provisioning plan and reporting that plan's blueprint. From here the
 * flow either goes through an accept-upgrades transition built around the plan or returns through
 * a go-back transition. Each via method makes a new transition object on every call.
 */
package com.privavik.pulse2.client.common.launcher.state;

import com.privavik.pulse2.client.common.launcher.Transition;
import com.privavik.pulse2.client.common.launcher.internal.LauncherFlow;
import com.privavik.pulse2.client.common.launcher.model.LauncherProvisioningPlan;
import com.privavik.pulse2.client.common.launcher.transition.AcceptDeclinedUpgradesTransition;
import com.privavik.pulse2.client.common.launcher.transition.GoBackTransition;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;

/**
 * State where the user might be asked to accept or decline optional profile upgrades.
 *
 */
public class AcceptDeclinedUpgradesState extends AbstractState {

	private final LauncherProvisioningPlan plan;

	public AcceptDeclinedUpgradesState(LauncherFlow flow, LauncherProvisioningPlan plan) {
		super(flow);
		this.plan = plan;
	}
	
	public ClientBlueprint getBlueprint() {
		return plan.getBlueprint();
	}
	
	public LauncherProvisioningPlan getPlan() {
		return plan;
	}
	
	public AcceptDeclinedUpgradesTransition viaAcceptUpgrades() {
		// Passes both this state and its plan, so the transition can act on the same plan this
		// state was built with.
		return new AcceptDeclinedUpgradesTransition(getFlow(), this, plan);
	}
	
	public Transition viaBack() {
		return new GoBackTransition(getFlow(), this);
	}
}
