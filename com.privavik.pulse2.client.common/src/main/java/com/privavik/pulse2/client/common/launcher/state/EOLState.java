/*
 * Holds a blueprint and a realm id and offers no transitions. The realm id is set in the
 * constructor but setRealmId may replace it later, while the blueprint stays fixed.
 */
package com.privavik.pulse2.client.common.launcher.state;

import com.privavik.pulse2.client.common.launcher.internal.LauncherFlow;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;

public class EOLState extends AbstractState {

  private ClientBlueprint blueprint;
  private int realmId;

  public EOLState(LauncherFlow flow, int realmId, ClientBlueprint blueprint) {
    super(flow);
    this.realmId = realmId;
    this.blueprint = blueprint;
  }

  @Override
  public ClientBlueprint getBlueprint() {
    return blueprint;
  }

  public int getRealmId() {
    return realmId;
  }

  public void setRealmId(int realmId) {
    this.realmId = realmId;
  }

}
