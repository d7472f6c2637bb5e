/*
 * Dead-end launcher state that carries the error details and blueprint and exposes one precomputed
 * way back. Instances come from newFatalError, which runs a FatalErrorTransition through the
 * failing state's flow and casts the result, so that flow must answer the transition with a
 * FatalErrorState.
 */
package com.privavik.pulse2.client.common.launcher.state;

import com.privavik.pulse2.client.common.launcher.State;
import com.privavik.pulse2.client.common.launcher.Transition;
import com.privavik.pulse2.client.common.launcher.TransitionFailedException;
import com.privavik.pulse2.client.common.launcher.internal.LauncherFlow;
import com.privavik.pulse2.client.common.launcher.transition.FatalErrorTransition;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;

import org.eclipse.core.runtime.NullProgressMonitor;

/**
 * The launcher has unexpectedly arrived in a state from which it cannot continue
 * and can only go back.
 * 
 */
public class FatalErrorState extends AbstractState {

	private FatalErrorDetails details;
	/**
	 * This is supplied by the caller rather than built here, so viaGoBack returns the same
	 * instance on every call.
	 */
	private Transition goBack; 
	private ClientBlueprint blueprint;

	public FatalErrorState( LauncherFlow flow, ClientBlueprint blueprint, FatalErrorDetails details, Transition goBack ) {
		super( flow );
		this.details = details;
		this.goBack = goBack;
		this.blueprint = blueprint;
	}
	
	public Transition viaGoBack() {
		return goBack;
	}
	
	public ClientBlueprint getBlueprint() {
		return blueprint;
	}
	
	public FatalErrorDetails getDetails() {
		return details;
	}
	
	public Object getBackgroundableAware() {
		return getFlow().getBackgroundableAware();
	}
	
	public static FatalErrorState newFatalError( State state, ClientBlueprint blueprint, FatalErrorDetails details ) {
		// This works only for states derived from AbstractState; any other State implementation
		// causes a ClassCastException.
		LauncherFlow flow = ( (AbstractState) state ).getFlow();
		// The back target comes from details.getBackState(), not from the failing state that is
		// passed in.
		FatalErrorTransition transition = new FatalErrorTransition( flow, state, details.getBackState(), blueprint );
		transition.setDetails( details );
		try {
			return (FatalErrorState) flow.transition( transition, new NullProgressMonitor() );
		} catch (TransitionFailedException e) {
			// The checked failure is wrapped in an unchecked exception that keeps the cause, so
			// callers need not declare TransitionFailedException.
			throw new IllegalStateException( "Unable to create fatal error state", e );
		}
	}
}
