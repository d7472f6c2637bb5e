/*
 * Base for launcher states: it holds the LauncherFlow that owns the state and routes user lookup,
 * previous-state lookup and the property scope through that flow. The scope is therefore shared by
 * every state of one flow rather than kept per state. Subclasses supply getBlueprint.
 */
package com.privavik.pulse2.client.common.launcher.state;

import com.privavik.pulse2.client.common.launcher.State;
import com.privavik.pulse2.client.common.launcher.internal.LauncherFlow;
import com.privavik.pulse2.client.common.launcher.model.LauncherUser;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;
import com.privavik.pulse2.model.properties.PropertyScope;

import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class AbstractState implements State {

	private final LauncherFlow flow;
	
	public AbstractState(LauncherFlow flow) {
		this.flow = flow;
		// getClass() reports the concrete subclass, so each log entry names the actual state that
		// was created.
		Logger.getLogger(AbstractState.class.getName()).log(
			Level.INFO, "State machine transition: state created: " + getClass().getName());
	}
	
	public LauncherFlow getFlow() {
		return flow;
	}
	
	public LauncherUser getUser(ClientBlueprint appBlueprint) {
		return getFlow().getUser(appBlueprint);
	}
	
	public State getPreviousState() {
		return getFlow().getPreviousState(this);
	}

	public abstract ClientBlueprint getBlueprint();
	
	public PropertyScope getScope() {
		return getFlow().getPropertyScope();
	}
	
	public void setScope(PropertyScope scope) {
		getFlow().setPropertyScope(scope);
	}
}
