package com.privavik.pulse2.client.common.launcher;

import com.privavik.pulse2.client.common.launcher.model.LauncherUser;
import com.privavik.pulse2.client.common.launcher.state.LastLoginApproach;
import com.privavik.pulse2.client.common.provisioning.blueprint.ClientBlueprint;

import java.io.File;
import java.net.URL;
import java.util.Set;

public interface ILocalEnvironment {

	public ILicenseLibrary getLicenseLibrary();

	/**
	 * Returns true if the launcher remembers a user login
	 * 
	 * @return
	 */
	public boolean hasSavedCredentials();

	public void setEmailAddress(String email);

	public void setPassword(String password);

	public String getEmailAddress();

	public String getPassword();

	public LastLoginApproach getLastLoginApproach();

	public void setLastLoginApproach(LastLoginApproach approach);

	/**
	 * Returns Integer, so it can be null when no id was stored; the setter takes a primitive int.
	 */
	public Integer getLastLoginUserId();

	public void setLastLoginUserId(int lastLoginUserId);

	/**
	 * Stores the login and password pair that matchesLastLoginDigest later checks against.
	 */
	public void setLastLoginDigest(String login, String password);

	public boolean matchesLastLoginDigest(String login, String password);

	public boolean isAnonymous();

	public void setAnonymous(boolean anonymous);

	/**
	 * The blueprint decides the profiles directory; the install directory also depends on the
	 * user.
	 */
	File getDefaultProfilesDirectory(final ClientBlueprint blueprint);

	File getDefaultProfileInstallDirectory(final LauncherUser user,
			final ClientBlueprint blueprint);

	File getDefaultCacheDirectory();

	/**
	 * Returns a list of local p2 repositories installed on the user's machine.
	 * This provides the launcher the ability to connect to local repositories
	 * installed on the client's machine.
	 * 
	 * @return
	 */
	Set<URL> getLocalRepositories();

}
