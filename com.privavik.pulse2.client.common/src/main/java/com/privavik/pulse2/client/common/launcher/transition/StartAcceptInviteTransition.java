/*
 * Carries the values the launcher flow needs to accept an invite: credentials text, an invite ID,
 * an RMB ID, a welcome-shown flag and an IAcceptInviteDelete delegate. Callers fill these through
 * the setters, then call transition, which hands this whole object to the shared LauncherFlow and
 * returns the State that the flow produces.
 */
package com.privavik.pulse2.client.common.launcher.transition;

import com.privavik.pulse2.client.common.launcher.IAcceptInviteDelete;
import com.privavik.pulse2.client.common.launcher.State;
import com.privavik.pulse2.client.common.launcher.TransitionFailedException;
import com.privavik.pulse2.client.common.launcher.internal.LauncherFlow;

import org.eclipse.core.runtime.IProgressMonitor;

public class StartAcceptInviteTransition extends AbstractTransition {

	private String credentialsString;
	private String inviteID;
	/**
	 * Starts false until setHasShowWelcome is called.
	 */
	private boolean hasShownWelcome;
	private String rmbID;
	private IAcceptInviteDelete userChangedDelegate;

	public StartAcceptInviteTransition(LauncherFlow flow,
			State currentState) {
		super(flow, currentState, true);
	}

	public State transition(IProgressMonitor monitor)
			throws TransitionFailedException {
		// The flow reads the values set on this object, so the setters must run before this call.
		return getFlow().transition(this, monitor);
	}

	/**
	 * @return the credentialsString
	 */
	public String getCredentialsString() {
		return credentialsString;
	}

	/**
	 * @param credentialsString
	 *            the credentialsString to set
	 */
	public void setCredentialsString(String credentialsString) {
		this.credentialsString = credentialsString;
	}

	public String getInviteID() {
		return inviteID;
	}

	public void setInviteID(String inviteID) {
		this.inviteID = inviteID;
	}

	public boolean hasShownWelcome() {
		return hasShownWelcome;
	}

	public void setHasShowWelcome(boolean shown) {
		this.hasShownWelcome = shown;
	}

	public String getRmbID() {
		return rmbID;
	}
	
	public void setRmbID(String rmbID) {
		this.rmbID = rmbID;
	}
	public IAcceptInviteDelete getUserChangedDelegate() {
		return userChangedDelegate;
	}

	/**
	 * Stores the given delegate in the field that getUserChangedDelegate returns; until this is
	 * called, that getter returns null.
	 */
	public void getAcceptInviteDelegate(IAcceptInviteDelete changedDelegate) {
		userChangedDelegate = changedDelegate;
	}
}
