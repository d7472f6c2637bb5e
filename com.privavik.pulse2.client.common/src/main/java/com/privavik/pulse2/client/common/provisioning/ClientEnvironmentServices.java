package com.privavik.pulse2.client.common.provisioning;

/**
 * Who is logged in to this client.
 */
public class ClientEnvironmentServices {

	protected static volatile String loggedInUser;

	/**
	 * @return the e-mail address of the user logged in, or null
	 */
	public static String getLoggedInUser() {
		return loggedInUser;
	}
}
