/*
 * A long-running transition that carries a blueprint and a final state, both fixed at
 * construction, plus a target environment string set afterwards. The environment is null until
 * setTargetEnvironment is called. validate is not overridden, so an unset environment still passes
 * validation. All three values are exposed through getters.
 */
package com.privavik.pulse2.client.common.launcher.transition;

import com.privavik.pulse2.client.common.launcher.State;
import com.privavik.pulse2.client.common.launcher.internal.LauncherFlow;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;

import org.eclipse.core.runtime.IProgressMonitor;

public class ChosenTargetEnvironmentTransition extends AbstractTransition {
	private String targetEnvironment;
	private State finalState;
	private ClientBlueprint blueprint;

	/**
	 * Takes the blueprint before the origin, unlike the flow-then-origin order of the other
	 * transition constructors.
	 */
	public ChosenTargetEnvironmentTransition(LauncherFlow flow, ClientBlueprint blueprint, State origin, State finalState) {
		super(flow, origin, true);
		this.finalState = finalState;
		this.blueprint = blueprint;
	}
	
	public void setTargetEnvironment(String targetEnvironment) {
		this.targetEnvironment = targetEnvironment;
	}
		
	public ClientBlueprint getBlueprint() {
		return blueprint;
	}
	
	public String getTargetEnvironment() {
		return targetEnvironment;
	}
	
	public State getFinalState() {
		return finalState;
	}
	
	public State transition(IProgressMonitor monitor) {
		return getFlow().transition(this, monitor);
	}
}
