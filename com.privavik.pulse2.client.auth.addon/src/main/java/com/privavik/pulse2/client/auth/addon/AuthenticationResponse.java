/*
 * Immutable pair of a user ID and a Properties bag, produced by a pre-launch authentication
 * provider and stored on the launcher login service for later readers.
 */
package com.privavik.pulse2.client.auth.addon;

import java.util.Properties;

public class AuthenticationResponse {
    
    public static final String KEY_LANGUAGE = "language";

	private String userID;

	private Properties properties;

	public AuthenticationResponse(String userID, Properties props) {
		this.userID = userID;
		this.properties = props;
	}

    public String getUserID() {
        return userID;
    }

	public Properties getProperties() {
		return properties;
	}

}
