/*
 * Gathers registration details: primary and extra email addresses, password, display name and
 * whether to save credentials. validate checks them before the flow runs the step and returns the
 * first problem it finds. The checks run in a fixed order: primary address, extra addresses,
 * password, then display name.
 */
package com.privavik.pulse2.client.common.launcher.transition;

import com.privavik.pulse2.client.common.exec.CommonExecActivator;
import com.privavik.pulse2.client.common.launcher.State;
import com.privavik.pulse2.client.common.launcher.TransitionFailedException;
import com.privavik.pulse2.client.common.launcher.internal.EmailAddress;
import com.privavik.pulse2.client.common.launcher.internal.LauncherFlow;

import java.text.MessageFormat;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class RegisterTransition extends AbstractTransition {

	/**
	 * Starts empty rather than null. getAdditionalEmailAddresses hands out this same set, so
	 * callers can edit it in place.
	 */
	private Set<String> additionalEmailAddresses = new HashSet<String>();
	private String password;
	private boolean saveCredentials;
	private String emailAddress;
	private String displayName;

	public RegisterTransition(LauncherFlow flow, State state) {
		super(flow, state, true);
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}

	public Set<String> getAdditionalEmailAddresses() {
		return additionalEmailAddresses;
	}

	public void setAdditionalEmailAddresses(
			Set<String> additionalEmailAddresses) {
		this.additionalEmailAddresses = additionalEmailAddresses;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setSaveCredentials(boolean saveCredentials) {
		this.saveCredentials = saveCredentials;
	}

	public boolean isSaveCredentials() {
		return saveCredentials;
	}

	@Override
	public IStatus validate() {
		// The doubled quotes in the pattern make MessageFormat print literal single quotes around
		// the value. A null address is printed as null.
		if (emailAddress == null || !isValid(emailAddress))
			return createInvalidStatus(MessageFormat.format(
					"''{0}'' is not a valid email address.", emailAddress));

		// A null entry in the extra addresses counts as invalid, because isValid checks for null.
		// A null set skips this whole block.
		Set<String> invalidAddresses = new HashSet<String>();
		if (additionalEmailAddresses != null) {
			for (String email : additionalEmailAddresses) {
				if (!isValid(email))
					invalidAddresses.add(email);
			}
			if (!invalidAddresses.isEmpty()) {
				Set<IStatus> statuses = new HashSet<IStatus>();
				for (String email : invalidAddresses) {
					statuses.add(createInvalidStatus(MessageFormat.format(
							"''{0}'' is not a valid email address.", email),
							65540));
				}
				// All bad extra addresses are reported together as one multi-status with an empty
				// message. Because the child statuses come from a HashSet, their order is not
				// fixed.
				return CommonExecActivator.createMultiStatus(
						65537, statuses.toArray(new IStatus[statuses.size()]),
						"", null);
			}
		}

		// The password is only checked once both email checks pass, so a bad address hides a
		// missing password. For example, the password "abc" has length 3 and fails the next check.
		if (password == null || password.length() == 0)
			return createInvalidStatus("Password must be specified.");

		if (password.length() < 4)
			return createInvalidStatus("Password must be at least 4 characters.");

		if (displayName == null || displayName.length() == 0)
			return createInvalidStatus("Display name must be specified.");

		return Status.OK_STATUS;
	}

	private IStatus createInvalidStatus(String message, int code) {
		return CommonExecActivator.createErrorStatus(message, code);
	}

	/**
	 * Guards against null before calling EmailAddress.isValidEmail.
	 */
	private boolean isValid(String email) {
		return email != null && EmailAddress.isValidEmail(email);
	}

	public State transition(IProgressMonitor monitor)
			throws TransitionFailedException {
		return getFlow().transition(this, monitor);
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

}
