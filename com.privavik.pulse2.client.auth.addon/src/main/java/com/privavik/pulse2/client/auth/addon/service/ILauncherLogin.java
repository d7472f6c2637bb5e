/*
 * Contract for the launcher login service: it reports whether a pre-launch provider exists,
 * returns it, and holds the latest authentication response.
 */
package com.privavik.pulse2.client.auth.addon.service;

import com.privavik.pulse2.client.auth.addon.AuthenticationResponse;
import com.privavik.pulse2.client.auth.addon.IPreLaunchAuthenticationProvider;

public interface ILauncherLogin {

    boolean isOverrided();

    IPreLaunchAuthenticationProvider getInstance();

    void setAuthenticationResponse(AuthenticationResponse response);

    AuthenticationResponse getAuthenticationResponse();

}
