/*
 * Launcher state in which a blueprint is resolved; it offers a resolve transition, a
 * continue-resolve transition and a fatal-error transition. Each resolve transition is configured
 * when it is created with this state's offline flag and accepted profile changes, so setOffline
 * affects only transitions created afterwards. The reason is passed only to the initial resolve
 * transition.
 */
package com.privavik.pulse2.client.common.launcher.state;

import com.privavik.pulse2.client.common.launcher.internal.LauncherFlow;
import com.privavik.pulse2.client.common.launcher.model.FreelanceRequiredReason;
import com.privavik.pulse2.client.common.launcher.model.IAcceptedProfileChanges;
import com.privavik.pulse2.client.common.launcher.transition.ContinueResolveBlueprintTransition;
import com.privavik.pulse2.client.common.launcher.transition.FatalErrorTransition;
import com.privavik.pulse2.client.common.launcher.transition.ResolveBlueprintTransition;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;

/**
 * State in which the given blueprint is resolved.
 */
public class BlueprintResolvingState extends AbstractState {

	private ClientBlueprint blueprint;
	/**
	 * Off by default; callers switch to offline mode with setOffline before asking for a
	 * transition.
	 */
	private boolean offline = false;
	private final IAcceptedProfileChanges changes;
	private FreelanceRequiredReason reason;

	public BlueprintResolvingState(LauncherFlow flow, ClientBlueprint blueprint, FreelanceRequiredReason reason) {
		// With this constructor the accepted changes are null, and that null is passed on to both
		// resolve transitions.
		this(flow, blueprint, reason, null);
	}
	
	public BlueprintResolvingState(LauncherFlow flow, ClientBlueprint blueprint, FreelanceRequiredReason reason, IAcceptedProfileChanges changes) {
		super(flow);
		this.blueprint = blueprint;
		this.changes = changes;
		this.reason = reason;
	}
	
	public ResolveBlueprintTransition viaResolveBlueprint() {
		ResolveBlueprintTransition transition = new ResolveBlueprintTransition(getFlow(), this, this.reason);
		// The flag is copied as a primitive value, so a later setOffline on this state does not
		// reach a transition already returned.
		transition.setOffline(offline);
		transition.setAcceptedChanges(this.changes);
		return transition;
	}
	
	public ContinueResolveBlueprintTransition viaContinueResolveBlueprint() {
		ContinueResolveBlueprintTransition transition = new ContinueResolveBlueprintTransition(getFlow(), this);
		transition.setOffline(offline);
		transition.setAcceptedChanges(changes);
		return transition;
	}
	
	public boolean isOffline() {
		return offline;
	}
	
	/**
	 * Sets whether the resolve transitions created from this state run in offline mode.
	 * @param offline
	 */
	public void setOffline(boolean offline) {
		this.offline = offline;
	}
	
	public ClientBlueprint getBlueprint() {
		return blueprint;
	}
	
	public IAcceptedProfileChanges getAcceptedChanges() {
		return this.changes;
	}
	
	public FatalErrorTransition viaFatalError() {
		// The third argument is null; the blueprint is passed explicitly alongside this state.
		return new FatalErrorTransition(getFlow(), this, null, this.blueprint);
	}
}
