package com.privavik.pulse2.client.auth.addon;

/**
 * interface which should be implemented by extension point
 * 
 */
public interface IPreLaunchAuthenticationProvider {

    /**
     * will be called by client to get authentication data.
     */
	public AuthenticationResponse doAuthentication();
}
