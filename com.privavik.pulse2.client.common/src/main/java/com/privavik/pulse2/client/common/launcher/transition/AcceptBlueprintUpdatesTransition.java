/*
 * A long-running transition that carries nothing beyond its origin.
 */
package com.privavik.pulse2.client.common.launcher.transition;

import com.privavik.pulse2.client.common.launcher.State;
import com.privavik.pulse2.client.common.launcher.TransitionFailedException;
import com.privavik.pulse2.client.common.launcher.internal.LauncherFlow;
import com.privavik.pulse2.client.common.launcher.model.ProvisioningPlanningException;

import org.eclipse.core.runtime.IProgressMonitor;

public class AcceptBlueprintUpdatesTransition extends AbstractTransition { 
  public AcceptBlueprintUpdatesTransition(LauncherFlow flow, State state) {
      super(flow, state, true);
  }
  
  public State transition(IProgressMonitor monitor) throws TransitionFailedException, ProvisioningPlanningException {
      // Hands this transition to the flow and returns the state the flow gives back.
      // ProvisioningPlanningException and TransitionFailedException from the flow propagate
      // unchanged.
      return getFlow().transition(this, monitor);
  }
}
