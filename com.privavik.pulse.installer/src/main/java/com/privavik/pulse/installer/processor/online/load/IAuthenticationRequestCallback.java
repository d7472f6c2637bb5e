package com.privavik.pulse.installer.processor.online.load;

import org.eclipse.equinox.p2.core.UIServices.AuthenticationInfo;

/**
 * Asks the user for the credentials of a location while something is loaded from it; null when
 * the user gives none.
 */
public interface IAuthenticationRequestCallback {

	AuthenticationInfo getUsernamePassword(String location);

	AuthenticationInfo getUsernamePassword(String location, AuthenticationInfo previous);
}
