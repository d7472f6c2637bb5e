/*
 * Server-facing account operations of the launcher: register, log in with credentials, log in
 * anonymously, re-login, or log in with a direct-launch token. It also starts trial enablements,
 * resets passwords and converts blueprints. Most methods take a progress monitor, and every method
 * declares CoreException.
 */
package com.privavik.pulse2.client.common.launcher;

import com.privavik.pulse2.client.common.launcher.model.LauncherUser;
import com.privavik.pulse2.client.common.provisioning.user.ClientInvitation;
import com.privavik.pulse2.model.UserEnablementType;
import com.privavik.pulse2.model.util.PasswordResetMessage;

import java.util.Set;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

public interface ILauncherServices {
	/**
	 * register, loginAnonymously, login and relogin also declare DisconnectedException, whose
	 * status reports that the server could not be reached.
	 */
	public LoginResponse register(String serverUrl, Set<String> enabledGroups,
			String email, String password,
			ClientInvitation invitation, IProgressMonitor monitor) throws CoreException,
			DisconnectedException;

	public LoginResponse loginAnonymously(String email, String password,
			String serverUrl, boolean forDirectLaunch, IProgressMonitor monitor) throws CoreException,
			DisconnectedException;

	public LoginResponse login(String serverUrl, String email, String password,
			String globalCredentialsDigest, ClientInvitation invitation, boolean forDirectLaunch, IProgressMonitor monitor) throws CoreException,
			DisconnectedException;

	public LoginResponse relogin(String email, ClientInvitation invitation, IProgressMonitor monitor) throws CoreException,
			DisconnectedException;

	public LauncherUser startTrialEnablement(LauncherUser user, UserEnablementType type) throws CoreException;

	public PasswordResetMessage resetPassword(String loginName,
			IProgressMonitor monitor) throws CoreException;

	/**
	 * Unlike the other login methods, this token-based login declares no DisconnectedException.
	 */
	public LoginResponse directLaunchLogin(String token, IProgressMonitor monitor) throws CoreException;

	public int convertBlueprint(int userId, int blueprintId) throws CoreException;
}
