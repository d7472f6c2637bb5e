/*
 * Carries an offline flag and a blueprint id into the flow. Both are set after construction and
 * stay false and null until set. transition declares no checked exception, and the class adds no
 * check of either value.
 */
package com.privavik.pulse2.client.common.launcher.transition;

import com.privavik.pulse2.client.common.launcher.State;
import com.privavik.pulse2.client.common.launcher.internal.LauncherFlow;

import org.eclipse.core.runtime.IProgressMonitor;

public class ManageUpdateSitesTransition extends AbstractTransition {

	public ManageUpdateSitesTransition(LauncherFlow flow, State origin) {
		super(flow, origin, false);
	}

	public State transition(IProgressMonitor monitor) {
		return getFlow().transition(this, monitor);
	}

	private boolean offline;
	private String blueprintID;

	public boolean isOffline() {
		return offline;
	}

	public void setOffline(boolean offline) {
		this.offline = offline;
	}

	public String getBlueprintID() {
		return blueprintID;
	}

	public void setBlueprintID(String blueprintID) {
		this.blueprintID = blueprintID;
	}

}
