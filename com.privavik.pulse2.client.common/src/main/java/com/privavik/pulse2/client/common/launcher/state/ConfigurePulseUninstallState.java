/*
 * Holds a cache directory while a Pulse uninstall waits for confirmation, and offers the uninstall
 * move or going back. The directory is final and is not passed to either transition; only
 * getCacheDir exposes it. getBlueprint returns null because no blueprint applies.
 */
package com.privavik.pulse2.client.common.launcher.state;

import com.privavik.pulse2.client.common.launcher.internal.LauncherFlow;
import com.privavik.pulse2.client.common.launcher.transition.GoBackTransition;
import com.privavik.pulse2.client.common.launcher.transition.UninstallPulseTransition;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;

import java.io.File;

public class ConfigurePulseUninstallState extends AbstractState {

  private final File cacheDir;

  public ConfigurePulseUninstallState(LauncherFlow flow, File cacheDir) {
    super(flow);
    this.cacheDir = cacheDir;
  }

  public UninstallPulseTransition viaUninstallPulse() {
    return new UninstallPulseTransition(getFlow(), this);
  }

  public GoBackTransition viaBack() {
    return new GoBackTransition(getFlow(), this);
  }

  public File getCacheDir() {
    return cacheDir;
  }

  @Override
  public ClientBlueprint getBlueprint() {
    return null;
  }

}
