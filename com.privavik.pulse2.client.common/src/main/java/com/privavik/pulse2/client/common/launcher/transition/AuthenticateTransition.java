/*
 * Holds the login input for one launcher step: an e-mail address, a password and whether to save
 * them, all set through the setters before the step runs. validate() checks that a user name and a
 * password are present. For the user name it takes the address, or the session's user name when no
 * address is set. transition() passes this object, with those values, to the flow, which performs
 * the step and returns the next state.
 */
package com.privavik.pulse2.client.common.launcher.transition;

import com.privavik.pulse2.client.common.exec.SessionServices;
import com.privavik.pulse2.client.common.launcher.State;
import com.privavik.pulse2.client.common.launcher.TransitionFailedException;
import com.privavik.pulse2.client.common.launcher.internal.LauncherFlow;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Logs in with an e-mail address and password. Without an address the session's user name is
 * used.
 */
public class AuthenticateTransition extends AbstractTransition {

	private String emailAddress;
	private String password;
	private boolean saveCredentials;

	public AuthenticateTransition(LauncherFlow flow, State state) {
		super(flow, state, true);
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public boolean isSaveCredentials() {
		return saveCredentials;
	}

	public void setSaveCredentials(boolean saveCredentials) {
		this.saveCredentials = saveCredentials;
	}

	@Override
	public IStatus validate() {
		// Only a null address falls back to the session user name, so an empty or blank address is
		// checked as it is and fails: "  " trims to length 0.
		String user = emailAddress != null ? emailAddress : SessionServices.getUsername();
		if (user == null || user.trim().length() == 0)
			return createInvalidStatus("User name must be specified.");
		// The password is not trimmed, so a password of only spaces passes.
		if (password == null || password.length() == 0)
			return createInvalidStatus("Password must be specified.");
		return Status.OK_STATUS;
	}

	public State transition(IProgressMonitor monitor) throws TransitionFailedException {
		// The flow reads the fields from this object, so the setters must be called before this.
		return getFlow().transition(this, monitor);
	}
}
