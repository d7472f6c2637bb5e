/*
 * Carries a realm id, a blueprint and an offline flag, all fixed at construction, into the flow;
 * the realm id is read back as getInitialRealm. validate always returns OK.
 */
package com.privavik.pulse2.client.common.launcher.transition;

import com.privavik.pulse2.client.common.launcher.State;
import com.privavik.pulse2.client.common.launcher.internal.LauncherFlow;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class LoadCatalogEOLWarningTransition extends AbstractTransition {

	private ClientBlueprint blueprint;
	private int realmId;
	private boolean offline;

	public LoadCatalogEOLWarningTransition(LauncherFlow flow, State origin,
			int realmId, ClientBlueprint blueprint, boolean offline) {
		super(flow, origin, true);
		this.realmId = realmId;
		this.blueprint = blueprint;
		this.offline = offline;
	}

	public boolean isOffline() {
		return offline;
	}

	public int getInitialRealm() {
		return realmId;
	}

	public ClientBlueprint getBlueprint() {
		return blueprint;
	}

	/**
	 * The flow overload called here declares no checked exception, so callers need no
	 * TransitionFailedException handling for this transition.
	 */
	public State transition(IProgressMonitor monitor) {
		return getFlow().transition(this, monitor);
	}

	@Override
	public IStatus validate() {
		return Status.OK_STATUS;
	}

}
