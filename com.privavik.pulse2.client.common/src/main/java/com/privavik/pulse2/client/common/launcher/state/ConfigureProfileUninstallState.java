/*
 * Keeps the p2 profile to be removed and offers two moves: uninstall or go back. The profile is
 * final, and both transitions receive only the flow and this state, so neither is handed the
 * profile directly.
 */
package com.privavik.pulse2.client.common.launcher.state;

import com.privavik.pulse2.client.common.launcher.internal.LauncherFlow;
import com.privavik.pulse2.client.common.launcher.transition.GoBackTransition;
import com.privavik.pulse2.client.common.launcher.transition.UninstallProfileTransition;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;

import org.eclipse.equinox.p2.engine.IProfile;

/**
 * Before completing uninstall of an installed non-blueprint profile, we must
 * confirm
 *
 */
public class ConfigureProfileUninstallState extends AbstractState {

  private final IProfile profile;

  public ConfigureProfileUninstallState(LauncherFlow flow, IProfile profile) {
    super(flow);
    this.profile = profile;
  }

  public UninstallProfileTransition viaUninstallProfile() {
    return new UninstallProfileTransition(getFlow(), this);
  }

  public GoBackTransition viaBack() {
    return new GoBackTransition(getFlow(), this);
  }

  public IProfile getProfile() {
    return profile;
  }

  /**
   * No blueprint is involved in this state, so null is returned.
   */
  @Override
  public ClientBlueprint getBlueprint() {
    return null;
  }
}
