package com.privavik.pulse2.client.common.launcher;

import com.privavik.pulse2.model.properties.PropertyScope;

/**
 * The <code>State</code> interface describes a node in the launcher's statemachine.
 * Each state has an associated properties scope which stores data globally
 * along the statemachine flow.
 */
public interface State {
	/**
	 * @return previous state of this state or null if this is the start state.
	 */
    public State getPreviousState();
    
    /**
     * Set the properties scope for this state.
     * @param scope properties scope for this state.
     */
    public void setScope(PropertyScope scope);
    
    /**
     * Get the properties scope for this state.
     * @return properties scope for this state.
     */
    public PropertyScope getScope();
}
