/*
 * Offers a list of environment choices for a blueprint and, once one is chosen, moves on through a
 * transition that carries the state to reach at the end. The list, the blueprint and the final
 * state are fixed at construction and have no setters.
 */
package com.privavik.pulse2.client.common.launcher.state;

import com.privavik.pulse2.client.common.launcher.State;
import com.privavik.pulse2.client.common.launcher.internal.LauncherFlow;
import com.privavik.pulse2.client.common.launcher.transition.ChosenTargetEnvironmentTransition;
import com.privavik.pulse2.client.common.launcher.transition.GoBackTransition;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.client.common.provisioning.blueprint.EnvironmentChoice;

import java.util.List;

public class ChooseTargetEnvironmentState extends AbstractState {

  private List<EnvironmentChoice> choices;
  private State finalState;
  private ClientBlueprint blueprint;

  public ChooseTargetEnvironmentState(LauncherFlow flow, ClientBlueprint blueprint, List<EnvironmentChoice> choices, 
      State finalState) {
    super(flow);
    this.choices = choices;
    this.blueprint = blueprint;
    this.finalState = finalState;
  }

  public List<EnvironmentChoice> getChoices() {
    return choices;
  }

  @Override
  public ClientBlueprint getBlueprint() {
    return blueprint;
  }

  /**
   * The blueprint comes before this state in the argument list here, unlike most transitions built
   * in these states, and finalState is passed through unchanged.
   */
  public ChosenTargetEnvironmentTransition viaChosenTargetEnvironment() {
    return new ChosenTargetEnvironmentTransition(getFlow(), blueprint, this, finalState);
  }

  public GoBackTransition viaBack() {
    return new GoBackTransition(getFlow(), this);
  }
}
