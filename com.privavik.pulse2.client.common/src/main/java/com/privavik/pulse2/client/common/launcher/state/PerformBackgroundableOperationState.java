/*
 * Represents the step where a backgroundable operation runs. It keeps the operation and the state
 * the flow came from, and reports the operation's blueprint as its own.
 */
package com.privavik.pulse2.client.common.launcher.state;

import com.privavik.pulse2.client.common.launcher.BackgroundableOperation;
import com.privavik.pulse2.client.common.launcher.State;
import com.privavik.pulse2.client.common.launcher.internal.LauncherFlow;
import com.privavik.pulse2.client.common.launcher.transition.FatalErrorTransition;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;

public class PerformBackgroundableOperationState extends AbstractState {

	private BackgroundableOperation operation;
	private State originState;

	public PerformBackgroundableOperationState(LauncherFlow flow, BackgroundableOperation operation, State originState) {
		super(flow);
		this.operation = operation;
		this.originState = originState;
	}

	public FatalErrorTransition viaFatalError() {
		// The fatal-error transition receives this state, the stored origin state and the
		// blueprint read from the operation.
		return new FatalErrorTransition(getFlow(), this, originState, getBlueprint());
	}

	public State getOriginState() {
		return originState;
	}

	public BackgroundableOperation getOperation() {
		return operation;
	}

	@Override
	public ClientBlueprint getBlueprint() {
		return operation.getBlueprint();
	}

	/**
	 * Delegates to the flow; the result is typed Object, so callers must cast it themselves.
	 */
	public Object getBackgroundableAware() {
		return getFlow().getBackgroundableAware();
	}

}
