/*
 * Lists the blueprints that need updating together and lets the update be confirmed, or abandoned
 * by going back. The set and the state to finish in are fixed at construction. The confirm
 * transition receives the final state, while the set stays here for getBlueprintsNeedingUpdate.
 */
package com.privavik.pulse2.client.common.launcher.state;

import com.privavik.pulse2.client.common.launcher.State;
import com.privavik.pulse2.client.common.launcher.internal.LauncherFlow;
import com.privavik.pulse2.client.common.launcher.transition.ConfirmCoordinatedBlueprintUpdateTransition;
import com.privavik.pulse2.client.common.launcher.transition.GoBackTransition;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;

import java.util.Set;

/**
 * Confirm all related team blueprints updates and perform them.
 *
 */
public class ConfirmCoordinatedBlueprintUpdateState extends AbstractState {

  private Set<ClientBlueprint> blueprintsNeedingUpdate;
  private State finalState;

  public ConfirmCoordinatedBlueprintUpdateState(LauncherFlow flow, Set<ClientBlueprint> blueprintsNeedingUpdate, 
      State finalState) {
    super(flow);
    this.blueprintsNeedingUpdate = blueprintsNeedingUpdate;
    this.finalState = finalState;
  }
  
  public Set<ClientBlueprint> getBlueprintsNeedingUpdate() {
    return blueprintsNeedingUpdate;
  }
  
  public ConfirmCoordinatedBlueprintUpdateTransition viaConfirmCoordinatedUpdate() {
    return new ConfirmCoordinatedBlueprintUpdateTransition(getFlow(), this, finalState);
  }

  public GoBackTransition viaBack() {
    return new GoBackTransition(getFlow(), this);
  }

  /**
   * Several blueprints are involved at once, so no single one is returned and callers get null.
   */
  @Override
  public ClientBlueprint getBlueprint() {
    return null;
  }

}
