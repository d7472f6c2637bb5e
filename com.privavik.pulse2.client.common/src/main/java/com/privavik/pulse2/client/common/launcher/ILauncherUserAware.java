/*
 * Receives the current launcher user through one setter.
 */
package com.privavik.pulse2.client.common.launcher;

import com.privavik.pulse2.client.common.launcher.model.LauncherUser;

public interface ILauncherUserAware {
	void setLauncherUser(LauncherUser user);
}
