/*
 * Launcher state holding the user and the provisioning plan. It exposes the plan's install
 * directory, cache directory and blueprint, and offers transitions to go back, set up the
 * installation or run a backgroundable operation. It can also run the plan itself: both launch
 * methods call the flow's p2 bridge with the flow's property scope and a flag that is true only
 * when the flow has no backgroundable-aware object.
 */
package com.privavik.pulse2.client.common.launcher.state;

import com.privavik.pulse2.client.common.launcher.IBackgroundableOperationAware;
import com.privavik.pulse2.client.common.launcher.IInstallCompleteListener;
import com.privavik.pulse2.client.common.launcher.ILaunchProgressMonitor;
import com.privavik.pulse2.client.common.launcher.LauncherOperation;
import com.privavik.pulse2.client.common.launcher.internal.LauncherFlow;
import com.privavik.pulse2.client.common.launcher.model.LauncherProvisioningPlan;
import com.privavik.pulse2.client.common.launcher.model.LauncherUser;
import com.privavik.pulse2.client.common.launcher.model.ProvisioningPlanningException;
import com.privavik.pulse2.client.common.launcher.transition.BackgroundableOperationTransition;
import com.privavik.pulse2.client.common.launcher.transition.GoBackTransition;
import com.privavik.pulse2.client.common.launcher.transition.SetupInstallationTransition;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;

import java.io.File;

import org.eclipse.core.runtime.IStatus;

/**
 * State where the user can launch the blueprint on the file system.
 *
 */
public class BlueprintLaunchState extends AbstractState {

	private final LauncherProvisioningPlan plan;
	private final LauncherUser user;

	public BlueprintLaunchState(LauncherFlow flow, LauncherUser user, LauncherProvisioningPlan plan) {
		super(flow);
		this.user = user;
		this.plan = plan;
	}

	public File getInstallDir() {
		return plan.getInstallDir();
	}
	
	public File getCacheDir() {
		return plan.getCacheDir();
	}
	
	public ClientBlueprint getBlueprint() {
		return plan.getBlueprint();
	}
	
	public LauncherProvisioningPlan getPlan() {
		return plan;
	}

	public GoBackTransition viaBack() {
		return new GoBackTransition(getFlow(), this);
	}

	public SetupInstallationTransition viaSetupInstallation() {
		return new SetupInstallationTransition(getFlow(), this);
	}

	public BackgroundableOperationTransition viaBackgroundableOperation() {
		return new BackgroundableOperationTransition(getFlow(), this);
	}

	public IStatus launch(ILaunchProgressMonitor monitor) throws IllegalStateException, ProvisioningPlanningException {
		// The operation comes from the plan. The flag is computed as getBackgroundableAware() ==
		// null, so registering a backgroundable-aware object on the flow turns it to false.
		return getFlow().getP2Bridge().perform(user, plan, plan.getOperation(), 
				getFlow().getPropertyScope(), getFlow().getBackgroundableAware() == null, monitor);
	}
	
	/**
	 * Launches the assigned plan but with the given operation, or the plan's own
	 * operation when none is given.
	 * @param operation
	 * @throws ProvisioningPlanningException
	 */
	public IStatus launch(LauncherOperation operation, ILaunchProgressMonitor monitor) throws ProvisioningPlanningException {
		// For example, launch(null, monitor) behaves like launch(monitor), while
		// launch(LauncherOperation.LAUNCH, monitor) runs the same user and plan with LAUNCH
		// whatever the plan's own operation is.
		return getFlow().getP2Bridge().perform(user, plan, 
				operation == null ? plan.getOperation() : operation, getFlow().getPropertyScope(), getFlow().getBackgroundableAware() == null, 
				monitor);
	}
	
	/**
	 * Delegates to the flow on each call, so it returns the flow's current value rather than one
	 * captured at construction.
	 */
	public IBackgroundableOperationAware getBackgroundableAware() {
		return getFlow().getBackgroundableAware();
	}
	
	public IInstallCompleteListener getInstallCompleteListener() {
		return getFlow().getInstallCompleteListener();
	}
}
