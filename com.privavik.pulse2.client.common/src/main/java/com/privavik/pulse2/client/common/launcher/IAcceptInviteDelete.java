/*
 * Callback with two notifications: the launcher user changed, or a blueprint should be launched.
 */
package com.privavik.pulse2.client.common.launcher;

import com.privavik.pulse2.client.common.launcher.model.LauncherUser;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;

public interface IAcceptInviteDelete {
    void userChanged(LauncherUser user);

    void launchBlueprint(ClientBlueprint blueprint);
}
