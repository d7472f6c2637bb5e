/*
 * Gathers what the flow needs to apply accepted profile changes and launch directly: a
 * ClientBlueprint, a ClientUser, the IAcceptedProfileChanges and a skip-launch flag. transition
 * passes this object to LauncherFlow, which computes the next State. The backgroundable-aware and
 * install-complete-listener setters store nothing here. They go straight onto the LauncherFlow, so
 * they change state held by the flow rather than by this transition.
 */
package com.privavik.pulse2.client.common.launcher.transition;

import com.privavik.pulse2.client.common.launcher.IBackgroundableOperationAware;
import com.privavik.pulse2.client.common.launcher.IInstallCompleteListener;
import com.privavik.pulse2.client.common.launcher.State;
import com.privavik.pulse2.client.common.launcher.TransitionFailedException;
import com.privavik.pulse2.client.common.launcher.internal.LauncherFlow;
import com.privavik.pulse2.client.common.launcher.model.IAcceptedProfileChanges;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.client.common.provisioning.user.ClientUser;

import org.eclipse.core.runtime.IProgressMonitor;

public class StartAcceptedChangesDirectLaunchTransition extends AbstractTransition {

	private ClientBlueprint blueprint;
	private ClientUser clientUser;
	private IAcceptedProfileChanges changes;
	/**
	 * Defaults to false until setSkipLaunch is called.
	 */
	private boolean skipLaunch;

	public StartAcceptedChangesDirectLaunchTransition(LauncherFlow flow, State state) {
		super(flow, state, true);
	}

	public State transition(IProgressMonitor monitor)
			throws TransitionFailedException {
		// The returned State is whatever the flow decides; this class adds no logic around the
		// call.
		return getFlow().transition(this, monitor);
	}

	/**
	 * Writes the same field as setBlueprint, so whichever of the two runs last wins.
	 */
	public void setClientBlueprint(ClientBlueprint blueprint) {
		this.blueprint = blueprint;
	}

	public ClientBlueprint getBlueprint() {
		return this.blueprint;
	}

	public void setBlueprint(ClientBlueprint blueprint) {
		this.blueprint = blueprint;
	}

	public void setAcceptedChanges(IAcceptedProfileChanges changes) {
		this.changes = changes;
	}

	public IAcceptedProfileChanges getAcceptedChanges() {
		return this.changes;
	}

	public boolean isSkipLaunch() {
		return skipLaunch;
	}

	public void setSkipLaunch(boolean skipLaunch) {
		this.skipLaunch = skipLaunch;
	}
	
	public void setBackgroundableAware(IBackgroundableOperationAware ba) {
		getFlow().setBackgroundableAware(ba);
	}


	public void setClientUser(ClientUser clientUser) {
		this.clientUser = clientUser;
	}
	
	public ClientUser getClientUser() {
		return this.clientUser;
	}
	
	public void setInstallCompleteListener(IInstallCompleteListener listener) {
		getFlow().setInstallCompleteListener(listener);
	}
}
