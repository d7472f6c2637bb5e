/*
 * Bundles an ILoadCatalogDelegate, a blueprint and an offline flag, all set at construction, and
 * hands them to the flow through transition; the flow reads them back through the getters. A
 * TransitionFailedException from the flow reaches the caller.
 */
package com.privavik.pulse2.client.common.launcher.transition;

import com.privavik.pulse2.client.common.launcher.State;
import com.privavik.pulse2.client.common.launcher.TransitionFailedException;
import com.privavik.pulse2.client.common.launcher.internal.ILoadCatalogDelegate;
import com.privavik.pulse2.client.common.launcher.internal.LauncherFlow;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class LoadCatalogTransition extends AbstractTransition {

	private ILoadCatalogDelegate delegate;
	private ClientBlueprint blueprint;
	private boolean offline;

	public LoadCatalogTransition(LauncherFlow flow, State origin,
			ILoadCatalogDelegate delegate, ClientBlueprint blueprint,
			boolean offline) {
		super(flow, origin, true);
		this.delegate = delegate;
		this.blueprint = blueprint;
		this.offline = offline;
	}

	public boolean isOffline() {
		return offline;
	}

	public ILoadCatalogDelegate getLoadCatalogDelegate() {
		return delegate;
	}

	public ClientBlueprint getBlueprint() {
		return blueprint;
	}

	public State transition(IProgressMonitor monitor)
			throws TransitionFailedException {
		return getFlow().transition(this, monitor);
	}

	/**
	 * Always OK because every value comes from the constructor; none of the three, including a
	 * null delegate or blueprint, is checked here.
	 */
	@Override
	public IStatus validate() {
		return Status.OK_STATUS;
	}

}
