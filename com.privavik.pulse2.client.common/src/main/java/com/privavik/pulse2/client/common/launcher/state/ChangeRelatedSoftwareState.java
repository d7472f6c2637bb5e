/*
 * Carries a blueprint and the set of parent software whose related software is being changed, and
 * hands both on when the update move is chosen. The constructor stores the set reference as
 * passed, so getParentSoftware and the transition both see any later changes the caller makes to
 * it.
 */
package com.privavik.pulse2.client.common.launcher.state;

import com.privavik.pulse2.client.common.launcher.internal.LauncherFlow;
import com.privavik.pulse2.client.common.launcher.transition.GoBackTransition;
import com.privavik.pulse2.client.common.launcher.transition.UpdateRelatedSoftwareTransition;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprintRequiredSoftware;

import java.util.Set;

/**
 * Changing related software for a given set of parent software
 *
 */
public class ChangeRelatedSoftwareState extends AbstractState {

  private ClientBlueprint blueprint;
  private Set<ClientBlueprintRequiredSoftware> parentSoftware;

  public ChangeRelatedSoftwareState(LauncherFlow flow, ClientBlueprint blueprint, 
      Set<ClientBlueprintRequiredSoftware> parentSoftware) {
    super(flow);
    this.blueprint = blueprint;
    this.parentSoftware = parentSoftware;
  }

  @Override
  public ClientBlueprint getBlueprint() {
    return blueprint;
  }
  
  public Set<ClientBlueprintRequiredSoftware> getParentSoftware() {
    return parentSoftware;
  }

  public GoBackTransition viaBack() {
    return new GoBackTransition(getFlow(), this);
  }

  /**
   * Passes the blueprint and the very set this state holds, so both travel with the update
   * transition.
   */
  public UpdateRelatedSoftwareTransition viaUpdateRelatedSoftware() {
    return new UpdateRelatedSoftwareTransition(getFlow(), this, getBlueprint(), getParentSoftware());
  }
  
}
