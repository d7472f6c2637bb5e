package com.privavik.pulse2.client.common.launcher;

import com.privavik.pulse2.client.common.launcher.model.LauncherUser;
import com.privavik.pulse2.client.common.launcher.model.LicenseBinding;

import java.io.IOException;
import java.util.Set;

import org.eclipse.equinox.p2.metadata.ILicense;

/**
 * Access to collection of accepted licenses and method to effectively
 * obtain acceptance.
 */
public interface ILicenseLibrary {
	/**
	 * Accepts all provided licenses in behalf of the provided user. Exception
	 * would mean no license has been accepted.
	 * 
	 * @param user acceptor
	 * @param licenses to accept in behalf of the user
	 * @throws IOException
	 *             on accept error
	 */
	public void acceptLicenses(LauncherUser user,
			Set<LicenseBinding> licenses) throws IOException;

	/**
	 * Returns true if the user has a record of accepting the license.
	 * 
	 * @param license to test if accepted
	 * @param user by whom tested
	 * @return true if the user has record of accepting the provided license
	 */
	boolean isAccepted(ILicense license, LauncherUser user);
}
