/*
 * Holds the blueprint and operation for the final step, and launches the software for that
 * blueprint through the flow's provisioning bridge.
 */
package com.privavik.pulse2.client.common.launcher.state;

import com.privavik.pulse2.client.common.launcher.LauncherOperation;
import com.privavik.pulse2.client.common.launcher.internal.DelegateLauncherProgressMonitor;
import com.privavik.pulse2.client.common.launcher.internal.LauncherFlow;
import com.privavik.pulse2.client.common.launcher.model.ProvisioningPlanningException;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;

import org.eclipse.core.runtime.NullProgressMonitor;

/**
 * Launch the software.
 */
public class SuccessLaunchBlueprintState extends AbstractState {

	private ClientBlueprint blueprint;
	private LauncherOperation operation;

	public SuccessLaunchBlueprintState(LauncherFlow flow, ClientBlueprint blueprint, LauncherOperation operation) {
		super(flow);
		this.blueprint = blueprint;
		this.operation = operation;
	}

	@Override
	public ClientBlueprint getBlueprint() {
		return blueprint;
	}

	public LauncherOperation getOperation() {
		return operation;
	}

	public void launch() throws ProvisioningPlanningException {
		// Progress reports are dropped, because the delegate wraps an Eclipse NullProgressMonitor,
		// which ignores them.
		DelegateLauncherProgressMonitor monitor = new DelegateLauncherProgressMonitor(new NullProgressMonitor());
		// The launch runs with the user the flow gives for this blueprint and a fresh unresolved
		// LAUNCH plan; LAUNCH is also passed as the operation. A ProvisioningPlanningException
		// reaches the caller.
		getFlow().getP2Bridge().perform(getFlow().getUser(blueprint),
				getFlow().newUnresolvedPlan(LauncherOperation.LAUNCH, blueprint), LauncherOperation.LAUNCH,
				getFlow().getPropertyScope(), false, monitor);
	}

}
