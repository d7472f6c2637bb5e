/*
 * Presents a set of installed candidate blueprints and either launches one directly or forwards
 * the choice through a transition supplied by the caller. The mode records which of its two values
 * this screen was opened with. getBlueprint returns null because no single blueprint is selected
 * yet.
 */
package com.privavik.pulse2.client.common.launcher.state;

import com.privavik.pulse2.client.common.launcher.LauncherOperation;
import com.privavik.pulse2.client.common.launcher.internal.DelegateLauncherProgressMonitor;
import com.privavik.pulse2.client.common.launcher.internal.LauncherFlow;
import com.privavik.pulse2.client.common.launcher.model.ProvisioningPlanningException;
import com.privavik.pulse2.client.common.launcher.transition.GoBackTransition;
import com.privavik.pulse2.client.common.launcher.transition.SelectedInstallerBlueprintTransition;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;

import java.util.Set;

import org.eclipse.core.runtime.NullProgressMonitor;

/**
 * The user chooses which of the candidate installed blueprints to deal with.
 *
 */
public class ChooseInstalledBlueprintState extends AbstractState {

  public enum Mode {
    LAUNCH_AS_IS, UPGRADE
  }

  private Set<ClientBlueprint> candidates;
  private Mode mode;
  /**
   * Supplied at construction, and every call to viaSelectedBlueprint returns this same instance,
   * unlike the other via methods, which build a new transition each time.
   */
  private SelectedInstallerBlueprintTransition transition;

  public ChooseInstalledBlueprintState(LauncherFlow flow, Set<ClientBlueprint> candidates, Mode mode, SelectedInstallerBlueprintTransition transition) {
    super(flow);
    this.candidates = candidates;
    this.mode = mode;
    this.transition = transition;
  }

  public Mode getMode() {
    return mode;
  }

  /**
   * Wraps a NullProgressMonitor, so no progress is reported. It then asks the flow's bridge to
   * perform a new unresolved LAUNCH plan for the blueprint, under the user the flow gives for it.
   * Any ProvisioningPlanningException goes to the caller.
   */
  public void launch(ClientBlueprint blueprint) throws ProvisioningPlanningException {
    DelegateLauncherProgressMonitor monitor = new DelegateLauncherProgressMonitor(new NullProgressMonitor());
    getFlow().getP2Bridge().perform(getFlow().getUser(blueprint), 
        getFlow().newUnresolvedPlan(LauncherOperation.LAUNCH, blueprint), LauncherOperation.LAUNCH, getFlow().getPropertyScope(), false, 
        monitor);
  }
  
  public SelectedInstallerBlueprintTransition viaSelectedBlueprint() {
    return transition;
  }

  public Set<ClientBlueprint> getCandidates() {
    return candidates;
  }

  @Override
  public ClientBlueprint getBlueprint() {
    return null;
  }

  public GoBackTransition viaBack() {
    return new GoBackTransition(getFlow(), this);
  }

}
