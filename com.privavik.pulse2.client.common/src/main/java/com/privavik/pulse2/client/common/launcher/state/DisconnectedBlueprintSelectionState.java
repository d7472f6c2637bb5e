/*
 * Offers a choice among installed blueprints in the disconnected selection flow, with moves to
 * select one or go back. The set is final and is not passed to the select transition, which gets
 * only the flow and this state; getInstalledBlueprints exposes it. getBlueprint returns null
 * because no blueprint is chosen yet.
 */
package com.privavik.pulse2.client.common.launcher.state;

import com.privavik.pulse2.client.common.launcher.internal.LauncherFlow;
import com.privavik.pulse2.client.common.launcher.transition.DisconnectedSelectBlueprintTransition;
import com.privavik.pulse2.client.common.launcher.transition.GoBackTransition;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;

import java.util.Set;

public class DisconnectedBlueprintSelectionState extends AbstractState {

  private final Set<ClientBlueprint> installedBlueprints;

  public DisconnectedBlueprintSelectionState(LauncherFlow flow, Set<ClientBlueprint> installedBlueprints) {
    super(flow);
    this.installedBlueprints = installedBlueprints;
  }

  public DisconnectedSelectBlueprintTransition viaSelectBlueprint() {
    return new DisconnectedSelectBlueprintTransition(getFlow(), this);
  }

  public GoBackTransition viaBack() {
    return new GoBackTransition(getFlow(), this);
  }

  public Set<ClientBlueprint> getInstalledBlueprints() {
    return installedBlueprints;
  }

  @Override
  public ClientBlueprint getBlueprint() {
    return null;
  }

}
