package com.privavik.pulse2.client.common.provisioning.internal;

import com.privavik.pulse2.client.common.provisioning.ClientEnvironmentServices;

/**
 * Sets who is logged in; only the login code does.
 */
public class ClientEnvironmentServicesInternal extends ClientEnvironmentServices {

	public static void setLoggedInUser(String user) {
		loggedInUser = user;
	}
}
