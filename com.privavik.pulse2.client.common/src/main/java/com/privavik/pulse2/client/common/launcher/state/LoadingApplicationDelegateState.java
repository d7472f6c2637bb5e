/*
 * Waiting state that holds an application delegate and offers loading it or going back. The
 * delegate given to the constructor is passed unchanged into the load transition.
 */
package com.privavik.pulse2.client.common.launcher.state;

import com.privavik.pulse2.client.common.exec.IPulseApplicationDelegate;
import com.privavik.pulse2.client.common.launcher.internal.LauncherFlow;
import com.privavik.pulse2.client.common.launcher.transition.GoBackTransition;
import com.privavik.pulse2.client.common.launcher.transition.LoadApplicationDelegateTransition;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;

public class LoadingApplicationDelegateState extends AbstractState {

	private IPulseApplicationDelegate delegate;
	
	public LoadingApplicationDelegateState( LauncherFlow flow, IPulseApplicationDelegate delegate ) {
		super( flow );
		this.delegate = delegate;
	}

	public LoadApplicationDelegateTransition viaLoadApplication() {
		return new LoadApplicationDelegateTransition( getFlow(), this, delegate );
	}

	public GoBackTransition viaGoBack() {
		return new GoBackTransition( getFlow(), this );
	}

	public IPulseApplicationDelegate getDelegate() {
		return delegate;
	}
	
	/**
	 * This returns null because this state holds no blueprint, so callers that ask the current
	 * state for one must handle null.
	 */
	public ClientBlueprint getBlueprint() {
		return null;
	}
}
