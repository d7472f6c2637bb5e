/*
 * Lets software be picked for a blueprint from update sites, with moves to go back, manage sites,
 * select software or add it to the blueprint. It also lists what the blueprint's p2 profile
 * already has installed. getAllInstalledIUs reads this afresh on each call; nothing is cached.
 */
package com.privavik.pulse2.client.common.launcher.state;

import com.privavik.pulse2.client.common.eclipseaccess.P2Provider;
import com.privavik.pulse2.client.common.launcher.internal.LauncherFlow;
import com.privavik.pulse2.client.common.launcher.transition.AddSoftwareToBlueprintTransition;
import com.privavik.pulse2.client.common.launcher.transition.GoBackTransition;
import com.privavik.pulse2.client.common.launcher.transition.ManageUpdateSitesTransition;
import com.privavik.pulse2.client.common.launcher.transition.SelectSoftwareToAddTransition;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;

import java.util.Set;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;

/**
 * Choosing any software from the available update sites
 *
 */
public class ChooseSoftwareFromUpdateSiteState extends AbstractState {

  private ClientBlueprint blueprint;
  
  public ChooseSoftwareFromUpdateSiteState(LauncherFlow flow, ClientBlueprint blueprint) {
    super(flow);
    this.blueprint = blueprint;
  }

  @Override
  public ClientBlueprint getBlueprint() {
    return blueprint;
  }

  public GoBackTransition viaBack() {
    return new GoBackTransition(getFlow(), this);
  }

  /**
   * The manage-sites transition gets only the flow and this state, no blueprint.
   */
  public ManageUpdateSitesTransition viaManageUpdateSites() {
    return new ManageUpdateSitesTransition(getFlow(), this);
  }
  
  public SelectSoftwareToAddTransition viaSelectSoftwareToAdd() {
    return new SelectSoftwareToAddTransition(getFlow(), this, getBlueprint());
  }

  public AddSoftwareToBlueprintTransition viaAddSoftwareToBlueprint() {
    return new AddSoftwareToBlueprintTransition(getFlow(), this, getBlueprint());
  }
  
  /**
   * Reads the profile from the blueprint and throws a RuntimeException if it is null. Otherwise it
   * runs the simple IU query over the profile with a NullProgressMonitor and collects the matches
   * into a set. The blueprint itself must be non-null, since it is dereferenced directly.
   */
  public Set<IInstallableUnit> getAllInstalledIUs() {
    IProfile profile = getBlueprint().getProfile();
    if (profile == null) {
      throw new RuntimeException("Unable to manage profile; not found in the profile registry");
    }

    return profile.query(P2Provider.createSimpleIUQuery(), new NullProgressMonitor()).toSet();
  }

  
}
