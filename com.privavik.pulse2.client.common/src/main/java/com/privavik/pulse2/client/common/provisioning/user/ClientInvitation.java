/*
 * Reads an invitation from the server by its id and then carries the choices made while accepting
 * it. retrieve sends a getInvite request and fills the credentials, the registration and replace
 * flags and the accept URL from the response. The action starts as NEW_INSTALL, and the blueprint
 * to install and the candidate blueprint start unset; all three are set later through the setters.
 */
package com.privavik.pulse2.client.common.provisioning.user;

import com.privavik.pulse2.client.common.exec.CommonExecActivator;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;

import java.io.IOException;
import java.net.URL;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.maynstall.client.core.HttpErrorResponse;
import org.eclipse.maynstall.client.core.MaynstallActionRequest;
import org.eclipse.maynstall.client.core.MaynstallActionResponse;
import org.w3c.dom.Element;

/**
 * An invitation to use a shared blueprint, as the server gives it by id (action "getInvite").
 */
public class ClientInvitation {

	private final String inviteID;
	/**
	 * Null when the response has no credentials attribute, which hasCredentials reports as false.
	 */
	private String credentials;
	private boolean inviteeRegisteredUser;
	private boolean replaceSupported;
	private boolean runningTargetCfg;
	/**
	 * Null when the response has no accept_url.
	 */
	private URL acceptURL;
	/**
	 * Defaults to NEW_INSTALL until setAction changes it.
	 */
	private ClientInvitationAction action = ClientInvitationAction.NEW_INSTALL;
	private ClientBlueprint blueprintToInstall;
	private ClientBlueprint candidateBlueprint;

	public ClientInvitation(String inviteID) {
		this.inviteID = inviteID;
	}

	public static ClientInvitation retrieve(String inviteID) throws CoreException {
		MaynstallActionRequest request = new MaynstallActionRequest();
		request.setAction("getInvite"); //$NON-NLS-1$
		request.getRequestData().setAttribute("invite_id", inviteID); //$NON-NLS-1$
		try {
			MaynstallActionResponse response = request.execute();
			Element data = response.getResponseData();
			ClientInvitation invitation = new ClientInvitation(inviteID);
			invitation.credentials = data.hasAttribute("credentials") ? data.getAttribute("credentials") : null; //$NON-NLS-1$ //$NON-NLS-2$
			// An absent attribute reads as an empty string, which parseBoolean turns into false.
			invitation.inviteeRegisteredUser = Boolean.parseBoolean(data.getAttribute("registered")); //$NON-NLS-1$
			invitation.replaceSupported = Boolean.parseBoolean(data.getAttribute("replace_supported")); //$NON-NLS-1$
			if (data.hasAttribute("accept_url")) //$NON-NLS-1$
				invitation.acceptURL = new URL(data.getAttribute("accept_url")); //$NON-NLS-1$
			return invitation;
		} catch (HttpErrorResponse e) {
			// Both server error responses and I/O failures become a CoreException carrying an
			// error status for the cause.
			throw new CoreException(CommonExecActivator.createErrorStatus(e));
		} catch (IOException e) {
			throw new CoreException(CommonExecActivator.createErrorStatus(e));
		}
	}

	public String getInviteID() {
		return inviteID;
	}

	public boolean hasCredentials() {
		return credentials != null;
	}

	public String getCredentials() {
		return credentials;
	}

	public boolean isInviteeRegisteredUser() {
		return inviteeRegisteredUser;
	}

	public boolean replaceSupported() {
		return replaceSupported;
	}

	/**
	 * @return whether the running product is a target configuration, which installs through a
	 *         separate installer
	 */
	public boolean isRunningTargetCfg() {
		// True when the field is set or the JVM system property of that name is "true", ignoring
		// case.
		return runningTargetCfg || Boolean.getBoolean("com.privavik.pulse.client.running.target.cfg"); //$NON-NLS-1$
	}

	public URL getAcceptURL() {
		return acceptURL;
	}

	public ClientInvitationAction getAction() {
		return action;
	}

	public void setAction(ClientInvitationAction action) {
		this.action = action;
	}

	public ClientBlueprint getBlueprintToInstall() {
		return blueprintToInstall;
	}

	public void setBlueprintToInstall(ClientBlueprint blueprintToInstall) {
		this.blueprintToInstall = blueprintToInstall;
	}

	/**
	 * @return the user's blueprint that a REPLACE acceptance replaces
	 */
	public ClientBlueprint getCandidateBlueprint() {
		return candidateBlueprint;
	}

	public void setCandidateBlueprint(ClientBlueprint candidateBlueprint) {
		this.candidateBlueprint = candidateBlueprint;
	}
}
