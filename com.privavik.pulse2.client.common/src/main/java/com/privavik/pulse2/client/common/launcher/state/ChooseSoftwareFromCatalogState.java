/*
 * Starts software selection for a blueprint from a given catalog root and offers going back or
 * selecting software to add. The root is stored as catalogRoot but exposed through
 * getSoftwareRoot, the same accessor name the details state uses.
 */
package com.privavik.pulse2.client.common.launcher.state;

import com.privavik.pulse2.client.common.launcher.internal.LauncherFlow;
import com.privavik.pulse2.client.common.launcher.transition.GoBackTransition;
import com.privavik.pulse2.client.common.launcher.transition.SelectSoftwareToAddTransition;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalog;

/**
 * Initial software choosing from a given catalog
 *
 */
public class ChooseSoftwareFromCatalogState extends AbstractState {

  private ClientBlueprint blueprint;
  private ClientCatalog catalogRoot;
  
  
  public ChooseSoftwareFromCatalogState(LauncherFlow flow, ClientBlueprint blueprint, 
      ClientCatalog catalogRoot) {
    super(flow);
    this.blueprint = blueprint;
    this.catalogRoot = catalogRoot;
  }
  
  @Override
  public ClientBlueprint getBlueprint() {
    return blueprint;
  }
  
  public ClientCatalog getSoftwareRoot() {
    return catalogRoot;
  }

  public GoBackTransition viaBack() {
    return new GoBackTransition(getFlow(), this);
  }

  /**
   * The select transition receives the flow, this state and the blueprint, but not the catalog
   * root.
   */
  public SelectSoftwareToAddTransition viaSelectSoftwareToAdd() {
    return new SelectSoftwareToAddTransition(getFlow(), this, getBlueprint());
  }

}
