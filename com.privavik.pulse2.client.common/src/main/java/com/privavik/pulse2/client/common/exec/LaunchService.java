/*
 * Launches a blueprint in one call: it builds a launcher flow from an empty settings map and the
 * blueprint's property scope, then hands an unresolved LAUNCH plan for that blueprint to the
 * flow's P2 bridge.
 */
package com.privavik.pulse2.client.common.exec;

import com.privavik.pulse2.client.common.launcher.ILaunchProgressMonitor;
import com.privavik.pulse2.client.common.launcher.LauncherOperation;
import com.privavik.pulse2.client.common.launcher.internal.LauncherFlow;
import com.privavik.pulse2.client.common.launcher.model.LauncherFlowFactory;
import com.privavik.pulse2.client.common.launcher.model.LauncherProvisioningPlan;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;

import java.util.HashMap;

public class LaunchService {

    public static void directLaunch(ClientBlueprint blueprint, String actionID,
            ILaunchProgressMonitor monitor) throws Exception {
        LauncherFlow flow = LauncherFlowFactory.initialize(new HashMap(),
                blueprint.getPropertyScope()).getFlow();

        LauncherProvisioningPlan plan = flow.newUnresolvedPlan(
                LauncherOperation.LAUNCH, blueprint);
        // Any exception from building or performing the plan propagates to the caller.
        flow.getP2Bridge()
                .perform(null, plan, LauncherOperation.LAUNCH,
                        blueprint.getPropertyScope(), false, monitor);

    }

}
