/*
 * Gives a blueprint being applied for the first time a title that must not clash with the already
 * installed blueprints. Several accessors delegate to the provisioning plan, which supplies the
 * install and cache directories, the blueprint meta being applied and the blueprint itself. The
 * set of other blueprints and the state to go to next are held alongside the plan. Confirming
 * bundles all of these into one transition.
 */
package com.privavik.pulse2.client.common.launcher.state;

import com.privavik.pulse2.client.common.launcher.State;
import com.privavik.pulse2.client.common.launcher.internal.LauncherFlow;
import com.privavik.pulse2.client.common.launcher.model.LauncherProvisioningPlan;
import com.privavik.pulse2.client.common.launcher.transition.ConfirmNewBlueprintTitleTransition;
import com.privavik.pulse2.client.common.launcher.transition.GoBackTransition;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.client.common.provisioning.blueprint.IClientBlueprintMeta;

import java.io.File;
import java.util.Set;

/**
 * When applying a blueprint for the first time, we need to give it a unique name
 *
 */
public class ChooseUniqueBlueprintTitleState extends AbstractState {

  private final LauncherProvisioningPlan plan;
  private State nextState;
  /**
   * Exposed as getInstalledBlueprints and handed unchanged to the confirm transition.
   */
  private Set<IClientBlueprintMeta> otherBlueprints;
  
  public ChooseUniqueBlueprintTitleState(LauncherFlow flow, LauncherProvisioningPlan plan, State nextState, 
      Set<IClientBlueprintMeta> otherBlueprints) {
    super(flow);
    this.plan = plan;
    this.nextState = nextState;
    this.otherBlueprints = otherBlueprints;
  }

  public State getNextState() {
    return nextState;
  }
  
  public File getInstallDir() {
    return plan.getInstallDir();
  }

  public File getCacheDir() {
    return plan.getCacheDir();
  }

  public Set<IClientBlueprintMeta> getInstalledBlueprints() {
    return otherBlueprints;
  }

  public IClientBlueprintMeta getBlueprintMetaBeingApplied() {
    return plan.getBlueprintMetaBeingApplied();
  }
  
  @Override
  public ClientBlueprint getBlueprint() {
    return plan.getBlueprint();
  }

  public LauncherProvisioningPlan getPlan() {
    return plan;
  }

  public GoBackTransition viaBack() {
    return new GoBackTransition(getFlow(), this);
  }
  
  public ConfirmNewBlueprintTitleTransition viaConfirmNewBlueprintTitleTransition() {
    // The meta and the blueprint are fetched from the plan on each call rather than stored in this
    // state, so the transition gets whatever the plan holds at that moment.
    return new ConfirmNewBlueprintTitleTransition(getFlow(), this, getBlueprintMetaBeingApplied(), getBlueprint(), 
        getInstalledBlueprints(), nextState);
  }

  /**
   * Delegates to the flow; the result depends on the meta passed, not on this state.
   */
  public String getShortcutName(IClientBlueprintMeta meta) {
    return getFlow().getShortcutName(meta);
  }

}
