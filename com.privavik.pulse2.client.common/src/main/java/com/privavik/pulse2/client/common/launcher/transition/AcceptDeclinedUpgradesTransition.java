/*
 * A long-running transition that carries a provisioning plan from its origin state to the flow.
 * The plan is fixed at construction, has no setter and is read back through getPlan. Running it
 * passes the whole transition to the flow, which returns the next state or throws
 * ProvisioningPlanningException or TransitionFailedException.
 */
package com.privavik.pulse2.client.common.launcher.transition;

import com.privavik.pulse2.client.common.launcher.State;
import com.privavik.pulse2.client.common.launcher.TransitionFailedException;
import com.privavik.pulse2.client.common.launcher.internal.LauncherFlow;
import com.privavik.pulse2.client.common.launcher.model.LauncherProvisioningPlan;
import com.privavik.pulse2.client.common.launcher.model.ProvisioningPlanningException;

import org.eclipse.core.runtime.IProgressMonitor;

public class AcceptDeclinedUpgradesTransition extends AbstractTransition {
    private final LauncherProvisioningPlan plan;

    public AcceptDeclinedUpgradesTransition(LauncherFlow flow, State state, LauncherProvisioningPlan plan) {
        super(flow, state, true);
        this.plan = plan;
    }
  
    public State transition(IProgressMonitor monitor) throws TransitionFailedException, ProvisioningPlanningException {
       return getFlow().transition(this, monitor);
    }
    
    public LauncherProvisioningPlan getPlan() {
        return plan;
    }
}
