/*
 * Holds a blueprint and the catalog node from which its software is browsed, and offers the moves
 * available from that screen. Each via method builds a fresh transition from the shared flow and
 * this state as the source. All of them except viaBack also pass the same blueprint, so these
 * calls never change the state itself. Both fields are set once in the constructor and have no
 * setters.
 */
package com.privavik.pulse2.client.common.launcher.state;

import com.privavik.pulse2.client.common.launcher.internal.LauncherFlow;
import com.privavik.pulse2.client.common.launcher.transition.AddFromUpdateSiteTransition;
import com.privavik.pulse2.client.common.launcher.transition.AddSoftwareToBlueprintTransition;
import com.privavik.pulse2.client.common.launcher.transition.ApplySoftwareChangesTransition;
import com.privavik.pulse2.client.common.launcher.transition.ChangeRelatedSoftwareTransition;
import com.privavik.pulse2.client.common.launcher.transition.GoBackTransition;
import com.privavik.pulse2.client.common.launcher.transition.RemoveSoftwareFromBlueprintTransition;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.client.common.provisioning.catalog.ClientCatalog;

/**
 * Browsing detailed software of a blueprint, starting from a software root
 *
 */
public class BlueprintSoftwareDetailsState extends AbstractState {

  private ClientBlueprint blueprint;
  /**
   * The catalog node browsing starts from; getSoftwareRoot returns it unchanged, and no transition
   * built here is given it.
   */
  private ClientCatalog softwareRoot;
  
  public BlueprintSoftwareDetailsState(LauncherFlow flow, ClientBlueprint blueprint, 
      ClientCatalog softwareRoot) {
    super(flow);
    this.blueprint = blueprint;
    this.softwareRoot = softwareRoot;
  }
  
  @Override
  public ClientBlueprint getBlueprint() {
    return blueprint;
  }
  
  public ClientCatalog getSoftwareRoot() {
    return softwareRoot;
  }

  /**
   * Unlike the other moves, the back transition gets no blueprint, only the flow and this state.
   */
  public GoBackTransition viaBack() {
    return new GoBackTransition(getFlow(), this);
  }

  public AddSoftwareToBlueprintTransition viaAddSoftwareToBlueprint() {
    return new AddSoftwareToBlueprintTransition(getFlow(), this, getBlueprint());
  }
  
  public AddFromUpdateSiteTransition viaAddFromUpdateSite() {
    return new AddFromUpdateSiteTransition(getFlow(), this, getBlueprint());
  }

  public RemoveSoftwareFromBlueprintTransition viaRemoveSoftwareFromBlueprint() {
    return new RemoveSoftwareFromBlueprintTransition(getFlow(), this, getBlueprint());
  }
  
  public ApplySoftwareChangesTransition viaApplySoftwareChanges() {
    return new ApplySoftwareChangesTransition(getFlow(), this, getBlueprint());
  }
  
  public ChangeRelatedSoftwareTransition viaChangeRelatedSoftware() {
    return new ChangeRelatedSoftwareTransition(getFlow(), this, getBlueprint());
  }
  
}
